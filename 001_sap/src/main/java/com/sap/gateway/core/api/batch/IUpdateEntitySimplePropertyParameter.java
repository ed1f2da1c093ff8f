package com.sap.gateway.core.api.batch;

import java.io.InputStream;

import org.apache.olingo.odata2.api.uri.info.PutMergePatchUriInfo;

/**
 * Parameters of a batched update entity simple property operation.
 */
public interface IUpdateEntitySimplePropertyParameter extends IParameter {
	PutMergePatchUriInfo getUriInfo();

	InputStream getContent();

	String getRequestContentType();
}
