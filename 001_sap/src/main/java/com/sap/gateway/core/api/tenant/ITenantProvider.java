package com.sap.gateway.core.api.tenant;

/**
 * The tenants of the hosting platform.
 */
public interface ITenantProvider {
	/**
	 * @return the id of the tenant of the current request
	 */
	String loadTenantID();
}
