package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.GetFunctionImportUriInfo;

/**
 * Parameters of a batched execute function import operation.
 */
public interface IExecuteFunctionImportParameter extends IParameter {
	GetFunctionImportUriInfo getUriInfo();
}
