package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.GetEntityCountUriInfo;

/**
 * Parameters of a batched exists entity operation.
 */
public interface IExistsEntityParameter extends IParameter {
	GetEntityCountUriInfo getUriInfo();
}
