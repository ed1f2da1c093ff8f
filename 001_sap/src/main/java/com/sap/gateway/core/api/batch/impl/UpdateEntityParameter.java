/*
 * Describes a batched entity update. The shared base keeps the URI info, response content type and
 * context, while this class adds the parsed entry, the request content type and the merge flag.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.IUpdateEntityParameter;

import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.info.PutMergePatchUriInfo;

public class UpdateEntityParameter extends Parameter<PutMergePatchUriInfo> implements IUpdateEntityParameter {
	private final ODataEntry content;
	private final String     requestContentType;
	/**
	 * Set by the caller per request; this class only reports it and does no merging itself.
	 */
	private final boolean    merge;

	public UpdateEntityParameter(PutMergePatchUriInfo uriInfo, ODataEntry content, String requestContentType,
			String contentType, boolean merge, ODataContext context) {
		super(uriInfo, contentType, context);
		this.content = content;
		this.requestContentType = requestContentType;
		this.merge = merge;
	}

	@Override
	public ODataEntry getContent() {
		return content;
	}

	@Override
	public String getRequestContentType() {
		return requestContentType;
	}

	@Override
	public boolean getMerge() {
		return merge;
	}
}
