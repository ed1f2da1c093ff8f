package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.GetEntitySetUriInfo;

/**
 * Parameters of a batched read expanded entity set operation.
 */
public interface IReadExpandedEntitySetParameter extends IParameter {
	GetEntitySetUriInfo getUriInfo();
}
