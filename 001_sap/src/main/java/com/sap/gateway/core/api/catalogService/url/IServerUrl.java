package com.sap.gateway.core.api.catalogService.url;

/**
 * The URLs of the server the services run on.
 */
public interface IServerUrl {
	/**
	 * @return the URL of the tenant's node, the origin allowed to read the metadata
	 */
	String getTenantNodeUrl();
}
