package com.sap.gateway.core.api.tenant;

/**
 * Where the hosting platform hands in its tenant provider.
 */
public class TenantProviderFacade {
	private static volatile ITenantProvider tenantProvider;

	public static void setTenantProvider(ITenantProvider provider) {
		tenantProvider = provider;
	}

	public static ITenantProvider getTenantProvider() {
		return tenantProvider;
	}
}
