/*
 * Binds the entity URI info of a batched single entity read to the shared Parameter base; nothing
 * beyond URI info, content type and context is stored.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.IReadEntityParameter;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.info.GetEntityUriInfo;

public class ReadEntityParameter extends Parameter<GetEntityUriInfo> implements IReadEntityParameter {
	public ReadEntityParameter(GetEntityUriInfo uriInfo, String contentType, ODataContext context) {
		super(uriInfo, contentType, context);
	}
}
