package com.sap.gateway.core.api.batch.impl;

import org.apache.olingo.odata2.api.processor.ODataContext;

/**
 * Common part of the batch parameters: the URI info of the operation, the content type of its
 * response and its context.
 *
 * @param <T> the URI info type of the operation
 */
abstract class Parameter<T> {
	private final T            uriInfo;
	private final String       contentType;
	private final ODataContext context;

	Parameter(T uriInfo, String contentType, ODataContext context) {
		this.uriInfo = uriInfo;
		this.contentType = contentType;
		this.context = context;
	}

	public T getUriInfo() {
		return uriInfo;
	}

	public String getContentType() {
		return contentType;
	}

	public ODataContext getContext() {
		return context;
	}
}
