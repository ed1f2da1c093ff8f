package com.sap.gateway.core.api.cache;

import java.io.Serializable;

/**
 * The key of a metadata cache entry of a tenant.
 */
public class MetadataKey implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String key;
	private final String tenantId;

	public MetadataKey(String key, String tenantId) {
		this.key = key;
		this.tenantId = tenantId;
	}

	/**
	 * @return key + "_" + tenant, the form the cache stores entries under
	 */
	@Override
	public String toString() {
		return key + "_" + tenantId;
	}
}
