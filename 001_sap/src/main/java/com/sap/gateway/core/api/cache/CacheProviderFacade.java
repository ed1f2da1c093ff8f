package com.sap.gateway.core.api.cache;

/**
 * Where the hosting platform hands in its caches.
 */
public class CacheProviderFacade {
	private static final CacheProviderFacade cache = new CacheProviderFacade();
	private static volatile IMetadataCache metadataCache;

	private CacheProviderFacade() {
	}

	public static void setMetadataCache(IMetadataCache cache) {
		metadataCache = cache;
	}

	public static CacheProviderFacade getCache() {
		return cache;
	}

	/**
	 * @return the metadata cache, or null if none was handed in
	 */
	public IMetadataCache getMetadataCache() {
		return metadataCache;
	}
}
