package com.sap.it.commons.tenant;

/**
 * Capability that can provide a tenant ID.
 */
public interface TenantIdentifiable {

	/**
	 * Read-only; TenantIdentificationHolder adds the setter.
	 */
	String getTenantId();
}
