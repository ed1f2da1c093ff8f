/*
 * Describes a batched media resource update. The URI info and context go to the shared base, and
 * the raw media stream is kept unread for the operation to consume.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.IUpdateEntityMediaParameter;

import java.io.InputStream;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.info.PutMergePatchUriInfo;

/**
 * A media update answers without content, so its content type is the one of the request.
 */
public class UpdateEntityMediaParameter extends Parameter<PutMergePatchUriInfo> implements IUpdateEntityMediaParameter {
	private final InputStream content;

	public UpdateEntityMediaParameter(PutMergePatchUriInfo uriInfo, InputStream content, String requestContentType,
			ODataContext context) {
		// Passing the request content type as the base's content type makes getRequestContentType
		// and getContentType return the same value.
		super(uriInfo, requestContentType, context);
		this.content = content;
	}

	@Override
	public InputStream getContent() {
		return content;
	}

	@Override
	public String getRequestContentType() {
		return getContentType();
	}
}
