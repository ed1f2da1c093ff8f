/*
 * Binds the entity set URI info of a batched set read to the shared Parameter base, which returns
 * it typed through its generic getter.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.IReadEntitySetParameter;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.info.GetEntitySetUriInfo;

public class ReadEntitySetParameter extends Parameter<GetEntitySetUriInfo> implements IReadEntitySetParameter {
	public ReadEntitySetParameter(GetEntitySetUriInfo uriInfo, String contentType, ODataContext context) {
		super(uriInfo, contentType, context);
	}
}
