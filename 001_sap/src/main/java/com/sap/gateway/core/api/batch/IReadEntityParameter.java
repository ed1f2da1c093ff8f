package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.GetEntityUriInfo;

/**
 * Parameters of a batched read entity operation.
 */
public interface IReadEntityParameter extends IParameter {
	GetEntityUriInfo getUriInfo();
}
