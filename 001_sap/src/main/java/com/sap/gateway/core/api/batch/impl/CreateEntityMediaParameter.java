/*
 * Describes a batched media resource creation. The shared base keeps the URI info, response
 * content type and context, while this class adds the raw media stream, that stream's content type
 * and the slug value.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.ICreateEntityMediaParameter;

import java.io.InputStream;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.info.PostUriInfo;

public class CreateEntityMediaParameter extends Parameter<PostUriInfo> implements ICreateEntityMediaParameter {
	private final InputStream content;
	private final String      requestContentType;
	private final String      slugValue;

	public CreateEntityMediaParameter(PostUriInfo uriInfo, InputStream content, String requestContentType,
			String contentType, String slugValue, ODataContext context) {
		super(uriInfo, contentType, context);
		// Only the stream reference is kept and nothing reads it here, so it must stay open until
		// the operation consumes it.
		this.content = content;
		this.requestContentType = requestContentType;
		this.slugValue = slugValue;
	}

	@Override
	public InputStream getContent() {
		return content;
	}

	@Override
	public String getRequestContentType() {
		return requestContentType;
	}

	@Override
	public String getSlugValue() {
		return slugValue;
	}
}
