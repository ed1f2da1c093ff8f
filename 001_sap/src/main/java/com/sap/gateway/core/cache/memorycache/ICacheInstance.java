package com.sap.gateway.core.cache.memorycache;

import java.util.Set;

/**
 * A named in-memory cache.
 */
public interface ICacheInstance {
	void addEntry(String key, Object value);

	/**
	 * @return the value under the key, or null if there is none or it expired
	 */
	Object getEntryValue(String key);

	/**
	 * @return whether there was a value under the key
	 */
	boolean removeEntry(String key);

	/**
	 * @return a copy of the keys of the entries that have not expired
	 */
	Set<String> keySet();
}
