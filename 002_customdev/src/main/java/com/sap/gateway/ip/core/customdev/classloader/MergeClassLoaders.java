/*
 * Loads classes and resources by searching an array of content bundle class loaders, while the
 * engine loader stays the parent that the standard loadClass asks first. findClass serves a fixed
 * list of class paths from the deprecated support jar when that support is enabled, and defines
 * every other class from bytes found through findResource and read by loadResource. findResource
 * returns the first hit in array order, and findResources gathers the hits of every bundle loader.
 */
package com.sap.gateway.ip.core.customdev.classloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class loader that finds classes and resources in the given content bundle
 * class loaders, with the engine class loader as parent.
 *
 */
public class MergeClassLoaders extends ClassLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(MergeClassLoaders.class);
    private final ClassLoader[] contentBundleClassLoader;


    public MergeClassLoaders(final ClassLoader engineClassLoader,
                             final ClassLoader... contentBundleClassLoader) {
        super(engineClassLoader);
        this.contentBundleClassLoader = contentBundleClassLoader;
    }


    @Override
    protected Class<?> findClass(final String name) throws ClassNotFoundException {

        // read the content of the class
        final String path = name.replace('.', '/') + ".class";
        LOGGER.debug("(findClass) finding the class name for path {} and name {}", path, name);
        ByteBuffer classByteCode;
        // For example, the name org.apache.camel.util.Time becomes
        // org/apache/camel/util/Time.class, which is on the supported list, so its bytes come from
        // the support jar and never from the bundles; the class lock serialises these jar reads
        // and defines.
        if (DeprecatedClassJarSupport.isSupportEnabled() && DeprecatedClassJarSupport.isSupported(path)) {
            synchronized (DeprecatedClassJarSupport.class) {
                classByteCode = DeprecatedClassJarSupport.loadFileResource(path);
                // A missing jar, an absent entry or a read error gives null, and an empty array is
                // also treated as not found.
                if (classByteCode == null || classByteCode.array().length == 0) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, classByteCode, null);
            }
        }

        // Only the bundle loaders are searched here, because the parent was already tried before
        // findClass runs.
        final URL url = findResource(path);
        if (url == null) {
            throw new ClassNotFoundException(name);
        }
        try {
            classByteCode = loadResource(url);
        } catch (final IOException e) {
            throw new ClassNotFoundException(name, e);
        }

        // define the class loaded from the class path.
        LOGGER.debug("(findClass) defining the class for name {}", name);
        return defineClass(name, classByteCode, null);
    }

    /**
     * Loads the resources into a byte buffer
     *
     * @param url the url to the resource
     * @return The byte buffer
     * @throws IOException in cases where the resource cannot be read.
     */
    private ByteBuffer loadResource(final URL url) throws IOException {

        try (InputStream inStream = url.openStream()) {
            // available() plus one, capped at 256 KiB, is only a size hint: 0 or 1 available gives
            // 64 KiB, and 100 available gives 101, which is raised to 512.
            int initialBufferCapacity = Math.min(256 * 1024, inStream.available() + 1);
            if (initialBufferCapacity <= 2) {
                initialBufferCapacity = 64 * 1024;
            } else {
                initialBufferCapacity = Math.max(initialBufferCapacity, 512);
            }
            ByteBuffer buffer = ByteBuffer.allocate(initialBufferCapacity);

            while (true) {
                // A full buffer is replaced by one of twice its capacity; flip limits the copy to
                // the bytes written so far.
                if (!buffer.hasRemaining()) {
                    final ByteBuffer newBuffer = ByteBuffer.allocate(2 * buffer.capacity());
                    buffer.flip();
                    newBuffer.put(buffer);
                    buffer = newBuffer;
                }

                // Reads straight into the backing array at the current position, so the position
                // must be advanced by hand afterwards.
                int length = inStream.read(buffer.array(), buffer.position(), buffer.remaining());

                if (length <= 0) {
                    break;
                }
                buffer.position(buffer.position() + length);
            }
            // Sets position 0 and limit to the byte count, the range that defineClass reads.
            buffer.flip();
            return buffer;
        }
    }

    @Override
    protected URL findResource(final String name) {
        // Array order sets precedence when several bundles hold the same name.
        for (final ClassLoader classLoader : contentBundleClassLoader) {
            final URL resource = classLoader.getResource(name);
            LOGGER.debug("(findResource) resource for the class name {} and resource {}", name, resource);
            if (resource != null) {
                LOGGER.debug("(findResource) returning resource for the class name {} and resource {}", name, resource);
                return resource;
            }
        }
        return null;
    }

    @Override
    protected Enumeration<URL> findResources(final String name) throws IOException {
        // Duplicate URLs from different loaders are all kept.
        final Vector<URL> urls = new Vector<>();
        for (final ClassLoader classLoader : contentBundleClassLoader) {
            final Enumeration<URL> enumeration = classLoader.getResources(name);
            while (enumeration.hasMoreElements()) {
                urls.add(enumeration.nextElement());
            }
        }
        LOGGER.debug("(findResources) returning resources for the class name {} and urls {}", name, urls);
        return urls.elements();
    }

}
