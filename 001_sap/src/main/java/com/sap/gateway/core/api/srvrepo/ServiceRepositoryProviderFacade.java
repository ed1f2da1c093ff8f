package com.sap.gateway.core.api.srvrepo;

import com.sap.gateway.core.api.exception.TechnicalException;

/**
 * Where the hosting platform hands in its service repository.
 */
public class ServiceRepositoryProviderFacade {
	private static volatile IServiceRepositoryProvider serviceRepositoryProvider;

	public static void setServiceRepositoryProvider(IServiceRepositoryProvider provider) {
		serviceRepositoryProvider = provider;
	}

	/**
	 * @return the service, or null if there is no such service or no repository was handed in
	 */
	public static IServiceInfo getService(String namespace, String serviceName, int version) throws TechnicalException {
		IServiceRepositoryProvider provider = serviceRepositoryProvider;
		return provider == null ? null : provider.getService(namespace, serviceName, version);
	}
}
