package com.sap.gateway.core.api.configuration;

import com.sap.gateway.core.api.exception.ErrorContext;
import com.sap.gateway.core.api.exception.TechnicalException;

/**
 * Where the hosting platform hands in its application configuration.
 */
public class ApplicationConfigurationFacade {
	private static volatile IApplicationConfiguration applicationConfiguration;

	public static void setApplicationConfiguration(IApplicationConfiguration configuration) {
		applicationConfiguration = configuration;
	}

	/**
	 * @throws TechnicalException if no application configuration was handed in
	 */
	public static IApplicationConfiguration getApplicationConfiguration() throws TechnicalException {
		IApplicationConfiguration configuration = applicationConfiguration;
		if (configuration == null) {
			ErrorContext errorContext = new ErrorContext();
			errorContext.setMessage("no application configuration");
			throw new TechnicalException(errorContext);
		}
		return configuration;
	}

	/**
	 * @throws TechnicalException if no application configuration was handed in
	 */
	public static boolean getConfigurationValueStatus(String name) throws TechnicalException {
		return getApplicationConfiguration().getConfigurationValueStatus(name);
	}

	/**
	 * Drops the cached metadata of the service; without an application configuration there is none.
	 */
	public static void clearMetadataCache(String serviceId) throws TechnicalException {
		IApplicationConfiguration configuration = applicationConfiguration;
		if (configuration != null) {
			configuration.clearMetadataCache(serviceId);
		}
	}
}
