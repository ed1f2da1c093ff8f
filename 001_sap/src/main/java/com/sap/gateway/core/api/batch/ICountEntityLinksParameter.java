package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.uri.info.GetEntitySetLinksCountUriInfo;

/**
 * Parameters of a batched count entity links operation.
 */
public interface ICountEntityLinksParameter extends IParameter {
	GetEntitySetLinksCountUriInfo getUriInfo();
}
