/*
 * Merges seventeen Olingo processor interfaces into one type, so that a single object can be
 * registered with an Olingo handler and serve entity, entity collection, count, primitive,
 * primitive value, complex, batch, error and action requests. Olingo selects a registered
 * processor by the processor interface a request kind needs, so one implementation of this type is
 * found for every one of these kinds. It adds nothing beyond the union of the listed interfaces.
 */
package com.sap.gateway.v4.rt.api;

import org.apache.olingo.server.api.processor.ActionComplexCollectionProcessor;
import org.apache.olingo.server.api.processor.ActionComplexProcessor;
import org.apache.olingo.server.api.processor.ActionEntityCollectionProcessor;
import org.apache.olingo.server.api.processor.ActionEntityProcessor;
import org.apache.olingo.server.api.processor.ActionPrimitiveCollectionProcessor;
import org.apache.olingo.server.api.processor.ActionPrimitiveProcessor;
import org.apache.olingo.server.api.processor.ActionVoidProcessor;
import org.apache.olingo.server.api.processor.BatchProcessor;
import org.apache.olingo.server.api.processor.ComplexCollectionProcessor;
import org.apache.olingo.server.api.processor.ComplexProcessor;
import org.apache.olingo.server.api.processor.CountEntityCollectionProcessor;
import org.apache.olingo.server.api.processor.EntityCollectionProcessor;
import org.apache.olingo.server.api.processor.EntityProcessor;
import org.apache.olingo.server.api.processor.ErrorProcessor;
import org.apache.olingo.server.api.processor.PrimitiveCollectionProcessor;
import org.apache.olingo.server.api.processor.PrimitiveProcessor;
import org.apache.olingo.server.api.processor.PrimitiveValueProcessor;

/**
 * Adds no methods of its own; a concrete implementer must provide the methods of all seventeen
 * extended interfaces.
 */
public interface OlingoAllProcessor extends EntityCollectionProcessor, EntityProcessor, BatchProcessor, CountEntityCollectionProcessor, PrimitiveProcessor, PrimitiveValueProcessor, PrimitiveCollectionProcessor, ComplexCollectionProcessor, ComplexProcessor, ErrorProcessor, ActionVoidProcessor, ActionPrimitiveProcessor, ActionPrimitiveCollectionProcessor, ActionEntityProcessor, ActionEntityCollectionProcessor, ActionComplexProcessor, ActionComplexCollectionProcessor {
}
