/*
 * Checks that MergeClassLoadersCache hands out a single MergeClassLoaders per artifact even when
 * the first requests for it arrive at the same time. Each round creates four distinct bundle class
 * loaders carrying one artifact id and releases four threads at once through a barrier. It then
 * asserts that all four threads got the same instance and that a later lookup with yet another
 * loader returns it too. A thousand rounds with fresh artifact ids raise the chance of catching a
 * race on first insertion.
 */
package com.sap.gateway.ip.core.customdev.classloader;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class MergeClassLoadersCacheTest {

    private static final int THREADS = 4;

    /** The class loader of a bundle, whose artifact id the cache reads through getBundle. */
    static class BundleClassLoader extends ClassLoader {
        private final Bundle bundle;

        BundleClassLoader(String artifactId) {
            Hashtable<String, String> headers = new Hashtable<>();
            headers.put("SAP-ArtifactId", artifactId);
            // A dynamic proxy answers getHeaders with the map holding the artifact id and returns
            // null for every other Bundle method.
            bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class},
                (proxy, method, args) -> "getHeaders".equals(method.getName()) ? headers : null);
        }

        public Bundle getBundle() {
            return bundle;
        }
    }

    @Test
    void scriptsRunningAtOnceShareOneLoaderPerArtifact() throws Exception {
        ClassLoader engineClassLoader = getClass().getClassLoader();
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        try {
            for (int round = 0; round < 1000; round++) {
                String artifactId = "artifact" + round;
                // A fresh barrier each round; await holds every task until all four are waiting,
                // so their get calls start together.
                CyclicBarrier barrier = new CyclicBarrier(THREADS);
                List<Future<MergeClassLoaders>> loaders = new ArrayList<>();
                for (int i = 0; i < THREADS; i++) {
                    // A separate loader object per task, so only the artifact id links the four
                    // requests.
                    ClassLoader bundleClassLoader = new BundleClassLoader(artifactId);
                    loaders.add(pool.submit(() -> {
                        barrier.await();
                        return MergeClassLoadersCache.get(engineClassLoader, bundleClassLoader);
                    }));
                }
                MergeClassLoaders first = loaders.get(0).get();
                for (Future<MergeClassLoaders> loader : loaders) {
                    assertSame(first, loader.get());
                }
                // A new loader object with the same artifact id still gets the cached instance.
                assertSame(first, MergeClassLoadersCache.get(engineClassLoader, new BundleClassLoader(artifactId)));
            }
        } finally {
            // Stops the worker threads even when an assertion fails.
            pool.shutdownNow();
        }
    }
}
