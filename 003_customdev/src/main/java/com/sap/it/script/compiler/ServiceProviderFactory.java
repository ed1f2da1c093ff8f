/*
 * Holds one ServiceProvider built when the class loads, so all callers share its per-bundle script
 * caches.
 */
package com.sap.it.script.compiler;

/**
 * Hands out the one service provider.
 */
public final class ServiceProviderFactory {

    private static final ServiceProvider SERVICE_PROVIDER = new ServiceProvider();

    private ServiceProviderFactory() {
    }

    public static ServiceProvider getServiceProvider() {
        return SERVICE_PROVIDER;
    }
}
