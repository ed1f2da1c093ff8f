/*
 * Binds the media resource URI info of a batched media read to the shared Parameter base, storing
 * it with the response content type and context.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.IReadEntityMediaParameter;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.info.GetMediaResourceUriInfo;

public class ReadEntityMediaParameter extends Parameter<GetMediaResourceUriInfo> implements IReadEntityMediaParameter {
	public ReadEntityMediaParameter(GetMediaResourceUriInfo uriInfo, String contentType, ODataContext context) {
		super(uriInfo, contentType, context);
	}
}
