package com.sap.gateway.core.api.srvrepo;

import java.util.List;

/**
 * A service of the service repository.
 */
public interface IServiceInfo {
	String getNamespace();

	String getServiceName();

	int getVersion();

	/**
	 * @return the latest version of the service
	 */
	int getLatestVersion();

	String getTenantId();

	/**
	 * @return the destination of the backend the service is served from
	 */
	String getDestinationName();

	/**
	 * @return all destinations assigned to the service
	 */
	List<String> getDestinationNames();
}
