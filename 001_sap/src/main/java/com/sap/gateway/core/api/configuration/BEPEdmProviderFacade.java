/*
 * Holds the backend model provider that the hosting platform registers and forwards last-modified
 * and removal calls to it. Both calls return silently while none is registered.
 */
package com.sap.gateway.core.api.configuration;

import com.sap.gateway.core.api.exception.TechnicalException;
import com.sap.gateway.core.api.provider.model.AbstractModelProvider;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.processor.ODataResponse.ODataResponseBuilder;

/**
 * Where the hosting platform hands in the model providers of its backends; without them, there is
 * nothing to do.
 */
public class BEPEdmProviderFacade {
	/**
	 * Volatile so a provider registered on one thread is visible to all other threads.
	 */
	private static volatile IBEPEdmProvider bepEdmProvider;

	public static void setBEPEdmProvider(IBEPEdmProvider provider) {
		bepEdmProvider = provider;
	}

	public static void getLastModified(AbstractModelProvider modelProvider, ODataResponseBuilder responseBuilder,
			ODataContext context) throws TechnicalException {
		// The field is read once into a local, so a concurrent set to null cannot slip in between
		// the null check and the call.
		IBEPEdmProvider provider = bepEdmProvider;
		if (provider != null) {
			provider.getLastModified(modelProvider, responseBuilder, context);
		}
	}

	public static void removeModelProvider(String serviceKey, String tenantId) throws TechnicalException {
		IBEPEdmProvider provider = bepEdmProvider;
		if (provider != null) {
			provider.removeModelProvider(serviceKey, tenantId);
		}
	}
}
