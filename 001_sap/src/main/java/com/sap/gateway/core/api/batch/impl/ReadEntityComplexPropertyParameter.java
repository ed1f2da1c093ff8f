/*
 * Binds the URI info of a batched complex property read to the shared Parameter base, whose
 * generic getUriInfo returns it with the exact type the interface declares.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.IReadEntityComplexPropertyParameter;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.info.GetComplexPropertyUriInfo;

public class ReadEntityComplexPropertyParameter extends Parameter<GetComplexPropertyUriInfo> implements IReadEntityComplexPropertyParameter {
	public ReadEntityComplexPropertyParameter(GetComplexPropertyUriInfo uriInfo, String contentType, ODataContext context) {
		super(uriInfo, contentType, context);
	}
}
