/*
 * Describes a batched entity update by its parsed entry, the request's content type, and a merge
 * flag.
 */
package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.uri.info.PutMergePatchUriInfo;

/**
 * Parameters of a batched update entity operation.
 */
public interface IUpdateEntityParameter extends IParameter {
	PutMergePatchUriInfo getUriInfo();

	ODataEntry getContent();

	String getRequestContentType();

	boolean getMerge();
}
