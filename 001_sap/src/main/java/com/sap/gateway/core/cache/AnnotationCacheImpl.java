/*
 * Holds annotation data in the shared in-memory cache under its own alias and treats it as always
 * active for every tenant: activation calls do nothing and isCacheable returns true. Only the
 * per-tenant clear does work, removing every key that ends with "_" plus the tenant ID;
 * per-service clearing and syncing are empty and getServiceKeys returns null.
 */
package com.sap.gateway.core.cache;

import com.sap.gateway.core.api.cache.IMetadataCache;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationCacheImpl extends CacheImpl implements IMetadataCache {

  private static final String CACHE_ALIAS = "AnnotationCache";
  private final Logger logger = LoggerFactory.getLogger(this.getClass());

  public AnnotationCacheImpl() {
    super(CACHE_ALIAS);
  }

  @Override
  public void activate(String tenantId) {
    // Here: annotations are always (and not configurable?) active
  }

  @Override
  public void deactivate(String tenantId) {
    // Here: annotations are always (and not configurable?) active
  }

  @Override
  public boolean isCacheable(String tenantID) {
    // Here: annotations are always (and not configurable?) active
    return true;
  }

  @Override
  public void clearCache(String tenantId) {
    if (tenantId == null) {
      return;
    }
    if (isCacheable(tenantId)) {
      if (logger.isDebugEnabled()) {
        logger.debug("GWaaSCache: Clearing annotation cache for tenant: " + tenantId);
      }
      // With tenant "t1", keys such as "svc_t1" are removed while "svc_t2" stays.
      for (Serializable key : super.getKeys(tenantId)) {
        if (logger.isDebugEnabled()) {
          logger.debug("GWaaSCache: Remove cached annotation key " + key.toString());
        }
        super.removeElement(key);
      }
    }
  }

  @Override
  public void clearCache(String serviceKey, String tenant) {
  }

  @Override
  public List<String> getServiceKeys(String tenant) {
    // Callers get null here, not an empty list, so they must check for it.
    return null;
  }

  @Override
  public void syncCache(List<String> keysToRemove) {
  }

}
