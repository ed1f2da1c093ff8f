package com.sap.gateway.core.api.cache;

import java.io.Serializable;

/**
 * A cache of values under serializable keys.
 */
public interface ICache {
	void putElement(Serializable key, Object value);

	/**
	 * @return the value under the key, or null
	 */
	Object getElement(Serializable key);

	/**
	 * @return whether there was a value under the key
	 */
	boolean removeElement(Serializable key);

	int getNumberOfElementsInCache();

	/**
	 * @return whether the cache could be created
	 */
	boolean isCache();

	void removeCache();
}
