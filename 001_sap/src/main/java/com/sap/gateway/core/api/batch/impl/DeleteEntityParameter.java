/*
 * Binds the URI info of a batched entity deletion to the shared Parameter base, which keeps it
 * with the response content type and context.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.IDeleteEntityParameter;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.info.DeleteUriInfo;

public class DeleteEntityParameter extends Parameter<DeleteUriInfo> implements IDeleteEntityParameter {
	public DeleteEntityParameter(DeleteUriInfo uriInfo, String contentType, ODataContext context) {
		super(uriInfo, contentType, context);
	}
}
