package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.GetMediaResourceUriInfo;

/**
 * Parameters of a batched read entity media operation.
 */
public interface IReadEntityMediaParameter extends IParameter {
	GetMediaResourceUriInfo getUriInfo();
}
