package com.sap.gateway.core.api.srvrepo;

import com.sap.gateway.core.api.exception.TechnicalException;

/**
 * The service repository of the hosting platform.
 */
public interface IServiceRepositoryProvider {
	/**
	 * @return the service, or null if the repository has no such service
	 * @throws TechnicalException if the repository cannot be read, or, with the text
	 *         ERROR_INACTIVE_SERVICE, if the service is inactive
	 */
	IServiceInfo getService(String namespace, String serviceName, int version) throws TechnicalException;
}
