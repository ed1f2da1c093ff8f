/*
 * Base for the named caches: the constructor creates one in-memory cache instance under the given
 * alias with fixed size and timeout settings, and the subclasses store and find entries through
 * it. Keys are stored by their toString form, so two keys with the same text share one entry.
 * Tenant scoping lives only in the key text: the key lookups match a "_" plus tenant suffix,
 * optionally together with a service-key prefix or the "lastModified" marker.
 */
package com.sap.gateway.core.cache;

import com.sap.gateway.core.api.cache.ICache;
import com.sap.gateway.core.api.exception.CacheException;
import com.sap.gateway.core.cache.memorycache.CacheFactory;
import com.sap.gateway.core.cache.memorycache.ICacheInstance;
import com.sap.gateway.core.cache.memorycache.ICacheStatistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class CacheImpl implements ICache {
  private ICacheInstance cache;
  private final String cacheAlias;
  private Logger log = LoggerFactory.getLogger(CacheImpl.class);
  private static String LAST_MODIFIED = "lastModified";

  public CacheImpl(String cacheAlias) {
    this.cacheAlias = cacheAlias;

    try {
      // If creation fails the exception is only logged at debug level and the field stays null,
      // which isCache then reports as false.
      cache = CacheFactory.getInstance().createCache(this.cacheAlias, 500, 0L, 0L, 0L, 3600, false);

    } catch (CacheException e) {
      if (log.isDebugEnabled()) {
        log.debug(e.getMessage(), e);
      }
    }

  }

  /**
   * remove the cache
   */
  @Override
  public void removeCache() {
    try {
      // Removes the whole cache by alias from the factory; this object's cache field is left
      // unchanged.
      CacheFactory.getInstance().removeCache(this.cacheAlias);

    } catch (CacheException e) {
      if (log.isDebugEnabled()) {
        log.debug(e.getMessage(), e);
      }
    }
  }

  /**
   * add an entry to the cache
   * 
   * @param key
   * @param value
   */
  @Override
  public void putElement(Serializable key, Object value) {
    cache.addEntry(key.toString(), value);
  }

  /**
   * get an entry from the cache
   * 
   * @param key
   * @return an object stored under the given cache key
   */
  @Override
  public Object getElement(Serializable key) {
    return cache.getEntryValue(key.toString());
  }

  /**
   * remove an entry from the cache
   * 
   * @param key
   * @return 'true' if the given entry was removed, else 'false'
   */
  @Override
  public boolean removeElement(Serializable key) {
    return cache.removeEntry(key.toString());
  }

  /**
   * 
   * @return the number of cached elements
   */
  @Override
  public int getNumberOfElementsInCache() {
    // Only an instance that also provides statistics can report a count; otherwise 0 is returned
    // even when entries exist. The long count is cast to int.
    if (cache instanceof ICacheStatistics) {
      return (int) ((ICacheStatistics) cache).getEntryCount();
    }

    return 0;
  }

  @Override
  public boolean isCache() {
    if (null == cache) {
      return false;
    }

    return true;
  }

  
    public List<Serializable> getKeys(String tenantId) {
    List<Serializable> keys = new ArrayList<Serializable>();

    if (cache.keySet() != null) {
      for (Serializable key : cache.keySet()) {
        // Suffix match: tenant "t1" selects "svc_t1" but not "svc_t1x".
        if (key.toString().endsWith("_" + tenantId)) {
          keys.add(key);
        }

      }
    }

    return keys;

  }

  
    public List<Serializable> getKeys(String serviceKey, String tenantId) {
    List<Serializable> keys = new ArrayList<Serializable>();

    if (cache.keySet() != null) {
      for (Serializable key : cache.keySet()) {
        // Both checks must pass, e.g. service "SRV" and tenant "t1" select "SRV.meta_t1" but not
        // "SRV.meta_t2" or "OTHER_t1".
        if (key.toString().startsWith(serviceKey) && key.toString().endsWith("_" + tenantId)) {
          keys.add(key);
        }

      }
    }

    return keys;

  }

  
    public List<Serializable> getLastModifiedKeys(String tenantId) {
    List<Serializable> keys = new ArrayList<Serializable>();

    if (cache.keySet() != null) {
      for (Serializable key : cache.keySet()) {
        if (key.toString().endsWith("_" + tenantId) && key.toString().contains(LAST_MODIFIED)) {
          keys.add(key);
        }

      }
    }

    return keys;

  }

}
