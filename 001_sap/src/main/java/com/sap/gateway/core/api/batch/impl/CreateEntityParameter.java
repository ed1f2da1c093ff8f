/*
 * Describes a batched entity creation for the ICreateEntityParameter contract. The shared base
 * holds the URI info, response content type and context, and this class adds the parsed entry, the
 * request content type and a write properties builder.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.ICreateEntityParameter;

import org.apache.olingo.odata2.api.ep.EntityProviderWriteProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.info.PostUriInfo;

public class CreateEntityParameter extends Parameter<PostUriInfo> implements ICreateEntityParameter {
	private final ODataEntry entry;
	private final String requestContentType;
	/**
	 * The builder is stored unbuilt, so whoever reads it can still add settings before building;
	 * any other holder of the same instance sees those changes.
	 */
	private final EntityProviderWriteProperties.ODataEntityProviderPropertiesBuilder providerPropertiesBuilder;

	public CreateEntityParameter(PostUriInfo uriInfo, ODataEntry entry, String requestContentType, String contentType,
			EntityProviderWriteProperties.ODataEntityProviderPropertiesBuilder providerPropertiesBuilder,
			ODataContext context) {
		super(uriInfo, contentType, context);
		this.entry = entry;
		this.requestContentType = requestContentType;
		this.providerPropertiesBuilder = providerPropertiesBuilder;
	}

	@Override
	public ODataEntry getEntry() {
		return entry;
	}

	@Override
	public String getRequestContentType() {
		return requestContentType;
	}

	@Override
	public EntityProviderWriteProperties.ODataEntityProviderPropertiesBuilder getProviderPropertiesBuilder() {
		return providerPropertiesBuilder;
	}
}
