/*
 * Looks bundles up through BundleRegistry and keeps one CompiledScriptProvider per bundle symbolic
 * name, so every caller asking for a collection shares its compile cache.
 */
package com.sap.it.script.compiler;

import com.sap.gateway.ip.core.customdev.processor.ScriptCollectionException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.bundles.BundleRegistry;

/**
 * Script collections and the names of bundles, from the bundle registry.
 */
public class ServiceProvider {

    /**
     * computeIfAbsent on this map creates at most one provider per name even under concurrent
     * calls; nothing is ever removed from it here.
     */
    private final Map<String, CompiledScriptProvider> compiledScriptProviders = new ConcurrentHashMap<>();

    public CompiledScriptProvider getCompiledScriptProvider(String bundleSymbolicName) throws ScriptCollectionException {
        ClassLoader bundleClassLoader = getBundleClassloader(bundleSymbolicName);
        // A name with no class loader fails on each call and is never stored.
        if (bundleClassLoader == null) {
            throw new ScriptCollectionException("Script collection " + bundleSymbolicName + " is not deployed");
        }
        // The provider keeps the class loader it was created with; a later, different loader for
        // the same name is not picked up.
        return compiledScriptProviders.computeIfAbsent(bundleSymbolicName, name -> new CompiledScriptProvider(bundleClassLoader));
    }

    public ClassLoader getBundleClassloader(String bundleSymbolicName) {
        return BundleRegistry.getClassLoader(bundleSymbolicName);
    }

    public String getBundleName(ClassLoader classLoader) {
        return BundleRegistry.getName(classLoader);
    }

    public String getBundleSymbolicName(ClassLoader classLoader) {
        return BundleRegistry.getSymbolicName(classLoader);
    }
}
