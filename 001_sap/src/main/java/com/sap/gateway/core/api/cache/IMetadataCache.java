package com.sap.gateway.core.api.cache;

import java.util.List;

/**
 * The cache of service metadata, switched on and off per tenant. Its keys are {@link MetadataKey}s.
 */
public interface IMetadataCache extends ICache {
	void activate(String tenantId);

	void deactivate(String tenantId);

	boolean isCacheable(String tenantId);

	/**
	 * Drops the cached metadata of the tenant.
	 */
	void clearCache(String tenantId);

	/**
	 * Drops the cached metadata of a service of the tenant.
	 */
	void clearCache(String serviceKey, String tenantId);

	/**
	 * @return the last-modified keys of the services cached for the tenant
	 */
	List<String> getServiceKeys(String tenantId);

	/**
	 * Drops the backend model providers of the given last-modified keys.
	 */
	void syncCache(List<String> keysToRemove);
}
