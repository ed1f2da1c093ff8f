package com.sap.gateway.core.api.destination;

import java.util.Map;

/**
 * The destinations (backend connections) of the hosting platform and their properties.
 */
public interface IConnectivityConfigProvider {
	/**
	 * @return the property of the destination, such as URL or sap-client, or null
	 */
	String getProperty(String destinationId, String propertyName);

	Map<String, String> getAllProperties(String destinationId);
}
