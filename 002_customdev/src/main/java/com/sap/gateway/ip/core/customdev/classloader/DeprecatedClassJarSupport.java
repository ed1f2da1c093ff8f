package com.sap.gateway.ip.core.customdev.classloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility class to support deprecated classes jar resource.
 *
 */
class DeprecatedClassJarSupport {

    /**
     * Only static helpers; never instantiated.
     */
    private DeprecatedClassJarSupport(){
        // do nothing
    }

    //name of the support jar resource
    private static final String SUPPORT_JAR = "lib/deprecated-support.jar";
    //enable support class loader environment variable.
    private static final String ENABLE_SUPPORT_CLASSLOADER = "enableSupportClassloader";

    //url to the support jar
    private static final URL SUPPORT_URL = DeprecatedClassJarSupport.class
        .getClassLoader()
        .getResource(SUPPORT_JAR);

    //indicator to enable the support classloader
    private static final boolean ENABLE_SUPPORT_CLASS_LOADER =
        Boolean.parseBoolean(
            System.getenv(ENABLE_SUPPORT_CLASSLOADER) != null ?
            System.getenv(ENABLE_SUPPORT_CLASSLOADER) : "true"

        );

    //list of supported deprecated classes
    private static final List<String> SUPPORTED_CLASSES = Stream.of(
                                                                    "org/apache/camel/impl/DefaultExchange.class",
                                                                    "org/apache/camel/impl/DefaultMessage.class",
                                                                    "org/apache/camel/impl/DefaultProducer.class",
                                                                    "org/apache/camel/impl/DefaultProducerTemplate$1.class",
                                                                    "org/apache/camel/impl/DefaultProducerTemplate$2.class",
                                                                    "org/apache/camel/impl/DefaultProducerTemplate$3.class",
                                                                    "org/apache/camel/impl/DefaultProducerTemplate$4.class",
                                                                    "org/apache/camel/impl/DefaultProducerTemplate.class",
                                                                    "org/apache/camel/language/Simple.class",
                                                                    "org/apache/camel/processor/CamelInternalProcessor.class",
                                                                    "org/apache/camel/processor/DelegateAsyncProcessor.class",
                                                                    "org/apache/camel/support/ServiceSupport.class",
                                                                    "org/apache/camel/util/CamelVersionHelper.class",
                                                                    "org/apache/camel/util/MessageHelper.class",
                                                                    "org/apache/camel/util/ServiceHelper.class",
                                                                    "org/apache/camel/util/Time.class"
    ).collect(Collectors.toList());



    /**
     * Check the if the resource(path) is a supported resource in the support jar
     *
     * @param resource The path to the resource.
     * @return true, if the resource is supported otherwise false.
     */
    protected static boolean isSupported (final String resource){
        // Names match only as jar paths with '/' separators and a ".class" suffix, the form
        // MergeClassLoaders.findClass builds. Inner classes match only under their own "$n" names.
        return SUPPORTED_CLASSES.contains(resource);
    }

    /**
     * Check if the support for deprecated clases is enabled
     *
     * @return true, if the support class loader is enabled otherwise false.
     */
    protected static boolean isSupportEnabled(){
        // Fixed at class initialisation. Unset means enabled; any value other than "true"
        // (ignoring case) disables support.
        return ENABLE_SUPPORT_CLASS_LOADER;
    }

    /**
     * Load the supported file resource into ByteBuffer
     *
     * @param resource Name of the jar resource
     * @return the ByteBuffer that represents the class; otherwise null.
     */
    protected static ByteBuffer loadFileResource(final String resource) {
        // Stays null when no entry matches, so a listed class missing from the jar gives the same
        // result as a read failure.
        ByteBuffer buffer = null;
        // The support jar is not on the class path, so nothing can be served.
        if(SUPPORT_URL ==  null){
            return null;
        }
        try {
            // The jar is reopened and scanned from the first entry on every call; no bytes are
            // kept between calls.
            try (JarInputStream jarInputStream = new JarInputStream(SUPPORT_URL.openStream())) {
                JarEntry entry;
                while ((entry = jarInputStream.getNextJarEntry()) != null) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    if (entry.getName().equals(resource)) {
                        // readEntryBytes closes the jar stream, so the loop must break right after
                        // it. The later close from try-with-resources is then ignored.
                        buffer = ByteBuffer.wrap(readEntryBytes(jarInputStream));
                        break;
                    }
                }
            }
        } catch (final IOException exception) {
            // Read errors give null, the same as no match; the caller turns both into
            // ClassNotFoundException.
            return null;
        }
        return buffer;
    }

    /**
     * JarInputStream.read returns -1 at the end of the current entry, so only that entry's bytes
     * are returned.
     */
    private static byte[] readEntryBytes(final InputStream inputStream) throws IOException {
        try {
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                int nextByte = -1;
                while ((nextByte = inputStream.read()) != -1) {
                    outputStream.write(nextByte);
                }
                return outputStream.toByteArray();
            }
        } finally {
            // Closes the stream it was given even on failure, so no further entries can be read
            // from it.
            inputStream.close();
        }
    }

}
