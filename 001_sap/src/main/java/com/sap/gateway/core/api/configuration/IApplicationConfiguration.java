package com.sap.gateway.core.api.configuration;

import com.sap.gateway.core.api.exception.TechnicalException;

/**
 * The application configuration of the hosting platform.
 */
public interface IApplicationConfiguration {
	/**
	 * @return whether the configuration switch of the given name is on
	 */
	boolean getConfigurationValueStatus(String name) throws TechnicalException;

	/**
	 * @return whether the service includes (mashes up) other services for the tenant
	 */
	boolean containsInclusions(String tenantId, String serviceId) throws TechnicalException;

	/**
	 * Drops the cached metadata of the service.
	 */
	void clearMetadataCache(String serviceId) throws TechnicalException;
}
