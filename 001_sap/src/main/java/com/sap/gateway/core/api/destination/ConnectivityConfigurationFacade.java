package com.sap.gateway.core.api.destination;

import com.sap.gateway.core.api.exception.ErrorContext;
import com.sap.gateway.core.api.exception.TechnicalException;

/**
 * Where the hosting platform hands in its connectivity configuration.
 */
public class ConnectivityConfigurationFacade {
	private static volatile IConnectivityConfigProvider connectivityConfig;

	public static void setConnectivityConfig(IConnectivityConfigProvider provider) {
		connectivityConfig = provider;
	}

	/**
	 * @throws TechnicalException if no connectivity configuration was handed in
	 */
	public static IConnectivityConfigProvider getConnectivityConfig() throws TechnicalException {
		IConnectivityConfigProvider provider = connectivityConfig;
		if (provider == null) {
			ErrorContext errorContext = new ErrorContext();
			errorContext.setMessage("no connectivity configuration");
			throw new TechnicalException(errorContext);
		}
		return provider;
	}
}
