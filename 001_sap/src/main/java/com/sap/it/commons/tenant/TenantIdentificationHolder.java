package com.sap.it.commons.tenant;

/**
 * Capability that can provide and store a tenant ID.
 */
public interface TenantIdentificationHolder extends TenantIdentifiable {
    /**
     * Lets the holder's tenant ID be replaced after construction.
     */
    void setTenantId(String tenantId);
}
