/*
 * Binds the URI info of a batched entity set count to the shared Parameter base, which stores it
 * unchanged with the response content type and context.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.ICountEntitySetParameter;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.info.GetEntitySetCountUriInfo;

public class CountEntitySetParameter extends Parameter<GetEntitySetCountUriInfo> implements ICountEntitySetParameter {
	public CountEntitySetParameter(GetEntitySetCountUriInfo uriInfo, String contentType, ODataContext context) {
		super(uriInfo, contentType, context);
	}
}
