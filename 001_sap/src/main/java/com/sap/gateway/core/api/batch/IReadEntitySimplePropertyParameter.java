package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.GetSimplePropertyUriInfo;

/**
 * Parameters of a batched read entity simple property operation.
 */
public interface IReadEntitySimplePropertyParameter extends IParameter {
	GetSimplePropertyUriInfo getUriInfo();
}
