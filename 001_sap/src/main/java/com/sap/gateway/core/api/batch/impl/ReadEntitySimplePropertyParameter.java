/*
 * Binds the URI info of a batched simple property read to the shared Parameter base, whose generic
 * getUriInfo returns it with the type the interface declares.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.IReadEntitySimplePropertyParameter;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.info.GetSimplePropertyUriInfo;

public class ReadEntitySimplePropertyParameter extends Parameter<GetSimplePropertyUriInfo> implements IReadEntitySimplePropertyParameter {
	public ReadEntitySimplePropertyParameter(GetSimplePropertyUriInfo uriInfo, String contentType, ODataContext context) {
		super(uriInfo, contentType, context);
	}
}
