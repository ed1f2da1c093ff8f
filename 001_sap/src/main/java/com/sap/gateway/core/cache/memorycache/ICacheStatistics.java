package com.sap.gateway.core.cache.memorycache;

/**
 * Figures of a cache.
 */
public interface ICacheStatistics {
	/**
	 * @return the number of entries that have not expired
	 */
	long getEntryCount();
}
