package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.GetEntitySetUriInfo;

/**
 * Parameters of a batched read entity set operation.
 */
public interface IReadEntitySetParameter extends IParameter {
	GetEntitySetUriInfo getUriInfo();
}
