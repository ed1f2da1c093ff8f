package com.sap.gateway.core.api.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds, per tenant, the web caching information of resources: the hash code of a resource path
 * (such as a service's $metadata) mapped to "context token;..." of its current version. The
 * hosting platform fills the map of a tenant.
 */
public class ResourceInfoProviderUtil {
  private static final Map<String, Map<Integer, String>> resourceInfo =
      Collections.synchronizedMap(new HashMap<String, Map<Integer, String>>());

  /**
   * @return the resource map of the tenant, created empty on first use
   */
  public static Map<Integer, String> getResourceInfo(String tenantId) {
    return resourceInfo.computeIfAbsent(tenantId, id -> new HashMap<Integer, String>());
  }
}
