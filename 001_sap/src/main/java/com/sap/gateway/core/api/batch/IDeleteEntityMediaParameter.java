package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.DeleteUriInfo;

/**
 * Parameters of a batched delete entity media operation.
 */
public interface IDeleteEntityMediaParameter extends IParameter {
	DeleteUriInfo getUriInfo();
}
