/*
 * Holds service metadata in the shared in-memory cache and keeps a per-tenant on/off flag in a
 * concurrent map. The flag is set directly by activate and deactivate, or on first use by
 * isCacheable from the METADATA_CACHE configuration value, and the per-service clear and
 * getServiceKeys only act while it is on. Keys carry the tenant as a "_" suffix; syncCache takes
 * last-modified keys of the form service, ".lastModified_", tenant and asks the backend EDM
 * provider facade to drop the model for each pair.
 */
package com.sap.gateway.core.cache;

import com.sap.gateway.core.api.cache.IMetadataCache;
import com.sap.gateway.core.api.catalogService.delegate.ServerUrlAccessFacade;
import com.sap.gateway.core.api.catalogService.url.IServerUrl;
import com.sap.gateway.core.api.configuration.ApplicationConfigurationFacade;
import com.sap.gateway.core.api.configuration.BEPEdmProviderFacade;
import com.sap.gateway.core.api.exception.TechnicalException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataCacheImpl extends CacheImpl implements IMetadataCache {

  private static final String CACHE_ALIAS = "MetadataCache";
  private static final String METADATA_CACHE = "METADATA_CACHE";
  /**
   * An absent entry means the tenant's status has not been looked up yet; true means caching is
   * on.
   */
  private ConcurrentHashMap<String, Boolean> tenantStatus = new ConcurrentHashMap<String, Boolean>();
  private final Logger logger = LoggerFactory.getLogger(this.getClass());
  private static String LAST_MODIFIED = ".lastModified_";

  public MetadataCacheImpl() {
    super(CACHE_ALIAS);
  }

  @Override
  public void activate(String tenantId) {
    if (tenantId == null) {
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("MDCache: Activating metadata cache for tenant " + tenantId);
    }

    tenantStatus.put(tenantId, true);
  }

  @Override
  public void deactivate(String tenantId) {
    if (tenantId == null) {
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("MDCache: Deactivating metadata cache for tenant " + tenantId);
    }

    tenantStatus.put(tenantId, false);
  }

  @Override
  public boolean isCacheable(String tenantId) {
    // Defaults to true, so a null tenant ID and a failed configuration lookup both report the
    // cache as usable.
    boolean status = true;

    if (tenantId != null) {
      Boolean val = tenantStatus.get(tenantId);

      if (val == null) {
        // On a TechnicalException nothing is stored, so the next call tries the lookup again.
        try {
          if (logger.isDebugEnabled()) {
            logger.debug("MDCache: Fetching cache activation status for tenant " + tenantId);
          }

          status = ApplicationConfigurationFacade.getConfigurationValueStatus(METADATA_CACHE);
          // Remembered after the first lookup; later configuration changes are only seen through
          // activate or deactivate. One that came during the lookup is kept.
          Boolean current = tenantStatus.putIfAbsent(tenantId, status);
          status = current == null ? status : current;

          if (logger.isDebugEnabled()) {
            logger.debug("MDCache: Received isCacheable status " + status + " for tenant "
                + tenantId);
          }
        } catch (TechnicalException e) {
          IServerUrl serverUrl = ServerUrlAccessFacade.getServerUrl();

          // The error is only logged when no server URL is available; otherwise it is dropped
          // without a log entry.
          if (serverUrl == null) {
            logger.error(e.getMessage());
          }
        }
      } else {
        status = val;
      }
    }

    return status;
  }

  @Override
  public void clearCache(String tenantId) {
    if (tenantId == null) {
      return;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("MDCache: Clearing metadata cache for tenant " + tenantId);
    }
    // Unlike the per-service clear, this removes the tenant's keys whatever the activation flag
    // says.
    for (Serializable key : super.getKeys(tenantId)) {
      if (logger.isDebugEnabled()) {
        logger.debug("MDCache: Remove cached metadata key " + key.toString());
      }
      super.removeElement(key);
    }
  }

  @Override
  public void clearCache(String serviceKey, String tenantId) {
    if (tenantId == null) {
      return;
    }

    if (isCacheable(tenantId)) {
      if (logger.isDebugEnabled()) {
        logger.debug("MDCache: Clearing cache for service " + serviceKey);
      }
      for (Serializable key : super.getKeys(serviceKey, tenantId)) {
        if (logger.isDebugEnabled()) {
          logger.debug("MDCache: Remove cached key " + key.toString());
        }
        super.removeElement(key);
      }
    }
  }

  @Override
  public List<String> getServiceKeys(String tenantId) {
    // Null, not an empty list, is returned for a null tenant or a tenant with caching off.
    List<String> keys = null;

    if (tenantId == null) {
      return keys;
    }

    if (isCacheable(tenantId)) {
      keys = new ArrayList<String>();

      if (logger.isDebugEnabled()) {
        logger.debug("MDCache: Get cached services for tenant " + tenantId);
      }
      for (Serializable key : super.getLastModifiedKeys(tenantId)) {
        if (logger.isDebugEnabled()) {
          logger.debug("MDCache: Get cached service key " + key.toString());
        }
        keys.add(key.toString());
      }
    }

    return keys;
  }

  @Override
  public void syncCache(List<String> keysToRemove) {
    // Each key must contain ".lastModified_": with indexOf returning -1 the substring calls throw
    // outside the try, and the remaining keys are not processed.
    for (int i = 0; i < keysToRemove.size(); i++) {
      String key = keysToRemove.get(i);
      int index = key.indexOf(LAST_MODIFIED);
      int length = LAST_MODIFIED.length();
      // For "SRV.lastModified_t1" the marker sits at 3, so the tenant is the text from 3 + 14 =
      // 17, "t1", and the service key is the text before 3, "SRV".
      String tenantId = key.substring(index + length);
      String srvKey = key.substring(0, (index));

      try {
        if (logger.isDebugEnabled()) {
          logger.debug("MDCache: Sync BEP cache for service " + srvKey + " and tenant " + tenantId);
        }
        BEPEdmProviderFacade.removeModelProvider(srvKey, tenantId);
      } catch (Exception e) {
        if (logger.isDebugEnabled()) {
          logger.debug("MDCache: BEP EDM provider implementation not found");
        }
      }

    }
  }

}
