package com.sap.it.commons.jmx;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanFeatureInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * Finds, and remembers, the methods of an MBean interface behind its attributes and operations.
 */
class MBeanInfoCache {

    private final Class<?> mbeanInterface;
    private final Map<MBeanFeatureInfo, Method> methods = new ConcurrentHashMap<MBeanFeatureInfo, Method>();

    MBeanInfoCache(final Class<?> mbeanInterface) {
        this.mbeanInterface = mbeanInterface;
    }

    Class<?> getMbeanInterface() {
        return mbeanInterface;
    }

    /**
     * @return the interface method of the operation: the one of its name and parameter count, or
     *         among overloads the one whose parameter types the signature names; else <tt>null</tt>
     */
    Method methodFor(final MBeanOperationInfo op) {
        Method method = methods.get(op);
        if (method == null) {
            final MBeanParameterInfo[] signature = op.getSignature();
            for (final Method m : mbeanInterface.getMethods()) {
                if (m.getName().equals(op.getName()) && m.getParameterCount() == signature.length
                        && (method == null || sameTypes(m.getParameterTypes(), signature))) {
                    method = m;
                }
            }
            if (method != null) {
                methods.put(op, method);
            }
        }
        return method;
    }

    /** @return the getter of the attribute, or its setter if it is write-only, or <tt>null</tt> */
    Method methodFor(final MBeanAttributeInfo attr) {
        Method method = methods.get(attr);
        if (method == null) {
            final String prefix = attr.isIs() ? "is" : attr.isReadable() ? "get" : "set";
            for (final Method m : mbeanInterface.getMethods()) {
                if (m.getName().equals(prefix + attr.getName())) {
                    methods.put(attr, m);
                    return m;
                }
            }
        }
        return method;
    }

    private static boolean sameTypes(final Class<?>[] types, final MBeanParameterInfo[] signature) {
        for (int i = 0; i < types.length; i++) {
            if (!types[i].getName().equals(signature[i].getType())) {
                return false;
            }
        }
        return true;
    }

}
