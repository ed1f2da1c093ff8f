package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.GetEntityLinkCountUriInfo;

/**
 * Parameters of a batched exists entity link operation.
 */
public interface IExistsEntityLinkParameter extends IParameter {
	GetEntityLinkCountUriInfo getUriInfo();
}
