package com.sap.it.commons.lang.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Annotation methods to extract useful information out of annotated objects.
 */
@SuppressWarnings("PMD")
public class AnnotationTools {

    private AnnotationTools() {
        // pure static class method
    }

    /**
     * Shortcut method to get the {@link Description} for a given host.
     * 
     * @see #getDescription(Object, String)
     */
    public static String getDescription(final Object host) {
        return getDescription(host, null);
    }

    /**
     * Returns the {@link Description} for the given host if one is available.
     * 
     * @param host an object that may be one of <ul>
     *        <li>{@link Enum}</li>
     *        <li>{@link AnnotatedElement}</li>
     *        <li>Any other object type, then no <tt>Description</tt> can be extracted</li>
     *        </ul>
     * @param defaultValue some default value to return if <tt>host</tt> doesn't contain a <tt>Description</tt> annotation
     * @return the value of the {@link Description} annotation of the <tt>host</tt> or the <tt>defaultValue</tt>
     */
    public static String getDescription(final Object host, final String defaultValue) {
        // AnnotatedElement is tested first. Enum constants are not AnnotatedElements, so they
        // reach the Enum branch. Null matches neither branch and yields defaultValue.
        if (host instanceof AnnotatedElement) {
            return getDescription((AnnotatedElement) host, defaultValue);
        }
        if (host instanceof Enum) {
            return getDescription((Enum<?>) host, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Shortcut method to get the {@link Description} for a given host.
     * 
     * @see #getDescription(Enum, String)
     */
    public static String getDescription(final Enum<?> host) {
        return getDescription(host, null);
    }

    /**
     * @param enumValue the enum constant whose {@link Description} should be returned
     * @param defaultValue the value to return if no {@link Description} is found
     * @return the {@link Description} value of the field declaring the enum constant or the <tt>defaultValue</tt>
     */
    public static String getDescription(final Enum<?> enumValue, final String defaultValue) {
        if (enumValue == null) {
            return defaultValue;
        }

        try {
            // The annotation sits on the field declaring the constant, so that field is looked up
            // by name. getDeclaringClass is used because a constant with a body has an anonymous
            // subclass as its runtime class.
            Field enumConstant = enumValue.getDeclaringClass().getField(enumValue.name());
            final Description desc = enumConstant.getAnnotation(Description.class);
            return desc != null ? desc.value() : defaultValue;
        } catch (final Exception e) {
            // ignore reflection exceptions if no field is found
        }
        // Reflection failures, such as a missing field, fall through to defaultValue.
        return defaultValue;
    }

    /**
     * Shortcut method to get the {@link Description} for a given host.
     * 
     * @see #getDescription(AnnotatedElement, String)
     */
    public static String getDescription(final AnnotatedElement host) {
        return getDescription(host, null);
    }

    /**
     * @param host the element whose {@link Description} should be returned
     * @return the {@link Description} value of the specified <tt>host</tt> or the <tt>defaultValue</tt>
     */
    public static String getDescription(final AnnotatedElement host, final String defaultValue) {
        // A null host yields defaultValue.
        final Description desc = host != null ? host.getAnnotation(Description.class) : null;
        return desc != null ? desc.value() : defaultValue;
    }

    /**
     * Shortcut method to get the {@link ParameterName} for the given method parameter.
     * 
     * @see {@link #getParameterName(Method, int, String)}
     */
    public static String getParameterName(final Method method, final int paramNo) {
        return getParameterName(method, paramNo, null);
    }

    /**
     * @param method the method whose parameter should be aquired
     * @param paramNo the parameter to return the name of
     * @return the {@link ParameterName} value iff annotated for the given parameterNo. Otherwise the <tt>defaultValue</tt>
     */
    public static String getParameterName(final Method method, final int paramNo, final String defaultValue) {
        if (method != null) {
            // paramNo must be below the method's parameter count, otherwise this throws
            // ArrayIndexOutOfBoundsException. The first ParameterName found wins. A parameter
            // without one, or a null method, yields defaultValue.
            for (final Annotation a : method.getParameterAnnotations()[paramNo]) {
                if (ParameterName.class.isInstance(a)) {
                    final ParameterName pname = (ParameterName) a;
                    return pname.value();
                }
            }
        }
        return defaultValue;
    }

}
