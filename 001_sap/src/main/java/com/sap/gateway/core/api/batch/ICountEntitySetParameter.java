package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.GetEntitySetCountUriInfo;

/**
 * Parameters of a batched count entity set operation.
 */
public interface ICountEntitySetParameter extends IParameter {
	GetEntitySetCountUriInfo getUriInfo();
}
