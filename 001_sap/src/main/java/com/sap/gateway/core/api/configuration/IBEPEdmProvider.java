package com.sap.gateway.core.api.configuration;

import com.sap.gateway.core.api.exception.TechnicalException;
import com.sap.gateway.core.api.provider.model.AbstractModelProvider;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.processor.ODataResponse.ODataResponseBuilder;

/**
 * The model providers of the backends (BEP) the hosting platform serves services from.
 */
public interface IBEPEdmProvider {
	/**
	 * Sets the last-modified header of the backend's metadata on the response.
	 */
	void getLastModified(AbstractModelProvider modelProvider, ODataResponseBuilder responseBuilder, ODataContext context)
			throws TechnicalException;

	/**
	 * Drops the backend model provider of the service for the tenant.
	 */
	void removeModelProvider(String serviceKey, String tenantId) throws TechnicalException;
}
