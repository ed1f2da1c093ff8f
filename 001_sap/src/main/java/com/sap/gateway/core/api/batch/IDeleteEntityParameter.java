package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.DeleteUriInfo;

/**
 * Parameters of a batched delete entity operation.
 */
public interface IDeleteEntityParameter extends IParameter {
	DeleteUriInfo getUriInfo();
}
