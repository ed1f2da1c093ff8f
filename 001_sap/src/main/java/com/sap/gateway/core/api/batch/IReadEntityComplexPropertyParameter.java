package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.GetComplexPropertyUriInfo;

/**
 * Parameters of a batched read entity complex property operation.
 */
public interface IReadEntityComplexPropertyParameter extends IParameter {
	GetComplexPropertyUriInfo getUriInfo();
}
