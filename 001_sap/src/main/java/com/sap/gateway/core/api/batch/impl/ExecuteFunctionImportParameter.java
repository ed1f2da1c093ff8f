/*
 * Binds the URI info of a batched function import call to the shared Parameter base, whose generic
 * getUriInfo satisfies the typed getter the interface declares.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.IExecuteFunctionImportParameter;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.info.GetFunctionImportUriInfo;

public class ExecuteFunctionImportParameter extends Parameter<GetFunctionImportUriInfo> implements IExecuteFunctionImportParameter {
	public ExecuteFunctionImportParameter(GetFunctionImportUriInfo uriInfo, String contentType, ODataContext context) {
		super(uriInfo, contentType, context);
	}
}
