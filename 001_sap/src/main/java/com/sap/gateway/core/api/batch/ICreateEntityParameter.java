/*
 * Describes a batched entity creation by its parsed entry, the content type that entry arrived in,
 * and a builder of write properties for serializing the result.
 */
package com.sap.gateway.core.api.batch;

import org.apache.olingo.odata2.api.ep.EntityProviderWriteProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.uri.info.PostUriInfo;

/**
 * Parameters of a batched create entity operation.
 */
public interface ICreateEntityParameter extends IParameter {
	PostUriInfo getUriInfo();

	ODataEntry getEntry();

	String getRequestContentType();

	EntityProviderWriteProperties.ODataEntityProviderPropertiesBuilder getProviderPropertiesBuilder();
}
