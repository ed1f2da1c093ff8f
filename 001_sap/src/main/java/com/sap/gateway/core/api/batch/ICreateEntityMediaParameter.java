package com.sap.gateway.core.api.batch;

import java.io.InputStream;

import org.apache.olingo.odata2.api.uri.info.PostUriInfo;

/**
 * Parameters of a batched create entity media operation.
 */
public interface ICreateEntityMediaParameter extends IParameter {
	PostUriInfo getUriInfo();

	InputStream getContent();

	String getRequestContentType();

	String getSlugValue();
}
