/*
 * Builds ExtensionConfig objects that list extension classes, either by instantiating a named
 * config class, by scanning the classpath for classes with at least one annotated extension
 * method, or from a single given class. The scanned and single-class variants return a private
 * config that just hands back the class list and strict service name flag passed to it.
 */
package com.sap.gateway.v4.rt.core.extensions;

import com.sap.gateway.v4.rt.api.ExtensionConfig;
import com.sap.gateway.v4.rt.api.extensions.ExtendBatchProcessor;
import com.sap.gateway.v4.rt.api.extensions.ExtendDataProvider;
import com.sap.gateway.v4.rt.api.extensions.ExtendMetadata;
import com.sap.gateway.v4.rt.api.extensions.ExtendProcessor;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ExtensionConfigFactory {

    public static ExtensionConfig createExtensionConfig(String extConfigClassName) {
        ExtensionConfig extensionConfig = null;
        // A null name falls back to classpath scanning with non-strict service name resolution. A
        // named class needs an accessible no-argument constructor; if loading or instantiating
        // fails, the stack trace is printed and null is returned, and a class that is not an
        // ExtensionConfig fails the cast with ClassCastException.
        if (null == extConfigClassName) {
            extensionConfig = createExtensionConfig();
        } else {
            try {
                extensionConfig = (ExtensionConfig) Class.forName(extConfigClassName).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return extensionConfig;
    }

    public static ExtensionConfig createExtensionConfig(boolean strictServiceNameResolution) {
        // getMethods covers public methods, including inherited ones, so a class qualifies if any
        // public method carries one of the four extension annotations.
        List<Class<?>> foundClasses = ClassHelper.loadClassesFromClasspath(c -> {
            return Arrays.stream(c.getMethods()).filter(ExtensionConfigFactory::isExtensionMethod).findFirst().isPresent();
        });

        return new ConventionExtensionConfig(foundClasses, strictServiceNameResolution);
    }

    public static ExtensionConfig createExtensionConfig(Class<?> extensionClazz, boolean strictServiceNameResolution) {

        List<Class<?>> foundClasses = Collections.singletonList(extensionClazz);

        return new ConventionExtensionConfig(foundClasses, strictServiceNameResolution);
    }

    public static ExtensionConfig createExtensionConfig() {
        return createExtensionConfig(false);
    }

    private final static class ConventionExtensionConfig implements ExtensionConfig {

        private final boolean strictServiceNameResolution;
        private final List<Class<?>> foundClasses;

        public ConventionExtensionConfig(List<Class<?>> foundClasses, boolean strictServiceNameResolution) {
            this.foundClasses = foundClasses;
            this.strictServiceNameResolution = strictServiceNameResolution;
        }

        @Override
        public List<Class<?>> getExtensionClasses() {
            return foundClasses;
        }

        @Override
        public boolean isStrictServiceNameResolution() {
            return strictServiceNameResolution;
        }
    }

    static boolean isExtensionMethod(Method m) {
        return ((m.getAnnotation(ExtendProcessor.class) != null) ||
                (m.getAnnotation(ExtendBatchProcessor.class) != null) ||
                (m.getAnnotation(ExtendDataProvider.class) != null) ||
                (m.getAnnotation(ExtendMetadata.class) != null));
    }

}
