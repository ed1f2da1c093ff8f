/*
 * Binds the URI info of a batched media resource deletion to the shared Parameter base; only URI
 * info, response content type and context are stored.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.IDeleteEntityMediaParameter;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.info.DeleteUriInfo;

public class DeleteEntityMediaParameter extends Parameter<DeleteUriInfo> implements IDeleteEntityMediaParameter {
	public DeleteEntityMediaParameter(DeleteUriInfo uriInfo, String contentType, ODataContext context) {
		super(uriInfo, contentType, context);
	}
}
