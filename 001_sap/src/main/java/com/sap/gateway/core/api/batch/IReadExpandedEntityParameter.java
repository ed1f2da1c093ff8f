package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.GetEntityUriInfo;

/**
 * Parameters of a batched read expanded entity operation.
 */
public interface IReadExpandedEntityParameter extends IParameter {
	GetEntityUriInfo getUriInfo();
}
