package com.sap.gateway.core.api.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers the last ETag of each entity for backends that do not check ETags themselves. Keys are
 * built by the processor from tenant, service, entity set, ETag property and key values.
 */
public class EtagUtils {
  private static final Map<String, Object> etagMap = new ConcurrentHashMap<String, Object>();

  public static Map<String, Object> getEtagMap() {
    return etagMap;
  }

  public static void setEtagMap(String etagKey, Object etagValue) {
    etagMap.put(etagKey, etagValue);
  }
}
