package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.GetEntityLinkUriInfo;

/**
 * Parameters of a batched read entity link operation.
 */
public interface IReadEntityLinkParameter extends IParameter {
	GetEntityLinkUriInfo getUriInfo();
}
