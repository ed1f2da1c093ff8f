package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.DeleteUriInfo;

/**
 * Parameters of a batched delete entity simple property value operation.
 */
public interface IDeleteEntitySimplePropertyValueParameter extends IParameter {
	DeleteUriInfo getUriInfo();
}
