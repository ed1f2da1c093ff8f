package com.sap.gateway.ip.core.customdev.classloader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Merge Class Loader Cache
 *
 */
public final class MergeClassLoadersCache {

    private MergeClassLoadersCache(){
        //not meant to be instantiated
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(MergeClassLoadersCache.class);

    /**
     * Keyed by artifact id. An entry stays until clear is called with that id.
     */
    private static Map<String, MergeClassLoaders> cache = new ConcurrentHashMap<>();


    /**
     * Method to check if cache is enabled or not.
     * @return enable (true) or disable(false)
     */
    public static boolean isCacheEnabled(){
        // Unset or anything other than "true" (ignoring case) means disabled. get does not check
        // this.
        final String isCacheEnabled = System.getenv("SCRIPT_MERGECLASSLOADERS_CACHE_ENABLED");
        LOGGER.debug("is merge class loader cache enabled? {}", isCacheEnabled);
        return Boolean.parseBoolean(isCacheEnabled);
    }

    /**
     * Method that get the cached instance from the cache
     * @param engineClassLoader engine class loader
     * @param bundleClassLoader bundle class loader.
     * @return a instance of {@link MergeClassLoaders}
     */
    public static MergeClassLoaders get(final ClassLoader engineClassLoader, final ClassLoader bundleClassLoader) {

        String artifactId = null;
        //get the current bundleClassLoader
        try {
            // getDeclaredMethod finds only methods declared on the loader's own class, not
            // inherited ones.
            final Method methodGetBundle = bundleClassLoader.getClass().getDeclaredMethod("getBundle");
            final Bundle bundle = (Bundle)methodGetBundle.invoke(bundleClassLoader);
            artifactId = bundle.getHeaders().get("SAP-ArtifactId");
            LOGGER.debug("(get) Artifact Id {}", artifactId);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Failures are only logged; artifactId stays null and the loader is not cached.
            LOGGER.error(e.getMessage());
        }
        // Without an artifact id, every call builds a new, uncached loader.
        if(artifactId == null){
            return new MergeClassLoaders(engineClassLoader, bundleClassLoader);
        }
        // A cached loader is returned even when the given engine or bundle loaders differ from
        // those it was built with.
        final MergeClassLoaders cached = cache.get(artifactId);
        if(cached != null){
            LOGGER.debug("Returning the merge class loaders instance from the cache {}", cached);
            return cached;
        }
        LOGGER.debug("Returning new instance of merge class loaders and updating cache");
        return cache.computeIfAbsent(artifactId, k -> new MergeClassLoaders(engineClassLoader, bundleClassLoader));
    }

    /**
     * method to clear the cache for the provided artifact id
     * @param artifactId unique identifier of the bundle.
     * @return the removed instance, or null if none was cached
     */
    public static MergeClassLoaders clear(final String artifactId){
        LOGGER.debug("removing the cache for the artifact id {}", artifactId);
        // Returns null when nothing is cached for the id.
        return cache.remove(artifactId);
    }

}
