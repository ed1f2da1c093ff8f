package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.processor.ODataContext;

/**
 * Parameters of one batched operation: the content type of its response and its own context.
 */
public interface IParameter {
	String getContentType();

	ODataContext getContext();
}
