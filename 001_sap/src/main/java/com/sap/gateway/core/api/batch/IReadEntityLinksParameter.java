package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.GetEntitySetLinksUriInfo;

/**
 * Parameters of a batched read entity links operation.
 */
public interface IReadEntityLinksParameter extends IParameter {
	GetEntitySetLinksUriInfo getUriInfo();
}
