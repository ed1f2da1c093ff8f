package com.sap.it.commons.jmx;

import com.sap.it.commons.lang.Checks;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationBroadcaster;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

/**
 * General purpose utility methods for working with JMX MBeans.
 */
public final class JMXTools {

    private JMXTools() {
    }

    /**
     * Unregisters the given Object name from the platform MBeanServer if it is registered there.
     * 
     * @param objectName the Object name to unregister
     * @throws MBeanRegistrationException
     * @throws InstanceNotFoundException
     */
    public static void unregisterMBean(final ObjectName objectName) throws MBeanRegistrationException,
            InstanceNotFoundException {
        // The isRegistered check makes unregistering an absent name a no-op.
        // InstanceNotFoundException can still arise if the name is removed between the check and
        // the call.
        MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
        if (platformMBeanServer.isRegistered(objectName)) {
            platformMBeanServer.unregisterMBean(objectName);
        }
    }

    /**
     * Registers an MBean in the platform MBeanServer for the given Object name.
     * 
     * @param mbeanImplementation the MBeanImplementation
     * @param objectName the Object name to register the MBean for
     * @throws InstanceAlreadyExistsException
     * @throws MBeanRegistrationException
     * @throws NotCompliantMBeanException
     */
    @SuppressWarnings("PMD")
    public static final void registerMBean(final Object mbeanImplementation, final ObjectName objectName) throws InstanceAlreadyExistsException,
            MBeanRegistrationException, NotCompliantMBeanException {
        MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
        // Registers in the JVM-wide platform server. If the name is already taken, this throws
        // InstanceAlreadyExistsException.
        platformMBeanServer.registerMBean(mbeanImplementation, objectName);
    }

    /**
     * Wraps the given implementation for the given interface to a standard MBean or standard MXBean based on the interface annotation. The returned Object implements {@link StandardMBean} and
     * additionally adds support for
     * <ul>
     * <li>{@link Description}</li>
     * <li>{@link ParameterName}</li>
     * </ul>
     * 
     * @param mbeanImplementation the MBeanImplementation
     * @param mbeanInterface a Class object representing the companion MBean interface
     * @throws NotCompliantMBeanException see {@link StandardMBean#StandardMBean(Object, Class)}
     */
    public static final <T> StandardMBean wrapAnnotatedStandardMBean(T mbeanImplementation, final Class<T> mbeanInterface) throws NotCompliantMBeanException {
        return new AnnotatedStandardMBean(mbeanImplementation, mbeanInterface);
    }

    /**
     * Wraps the given implementation for the given interface to a standard MBean or standard MXBean based on the interface annotation. In addition, the returned Object declares that is implements the
     * {@link NotificationBroadcaster} interface. The returned Object implements {@link StandardMBean} and additionally adds support for
     * <ul>
     * <li>{@link Description}</li>
     * <li>{@link ParameterName}</li>
     * </ul>
     * 
     * @param mbeanImplementation the MBeanImplementation
     * @param mbeanInterface a Class object representing the companion MBean interface
     * @throws NotCompliantMBeanException see {@link StandardMBean#StandardMBean(Object, Class)}
     * @throws IllegalArgumentException if mbeanImplementation is not an instance of {@link NotificationBroadcaster}
     */
    public static final <T> StandardMBean wrapAnnotatedBroadcastingMBean(T mbeanImplementation, final Class<T> mbeanInterface) throws NotCompliantMBeanException {
        // Checked before wrapping, so the broadcasting wrapper is only ever built around a
        // NotificationBroadcaster.
        if (!(mbeanImplementation instanceof NotificationBroadcaster)) {
            throw new IllegalArgumentException("Implementation does not implement the NotificationBroadcaster interface.");
        }
        return new AnnotatedBroadcastingStandardMBean(mbeanImplementation, mbeanInterface);
    }

    /**
     * @param connection the MBeanServerConnection to aquire the attribute
     * @param objectName the objectName of the MBeanContaining the attribute
     * @param attribute the attribute to get the value of
     * @return the actual attribute value
     * @throws NullPointerException if any of the given parameters is <tt>null</tt>
     * @throws JMXRuntimeException if the call to MBeanServerConnection throws a checked Exception.
     */
    public static Object getMBeanAttributeWrapExceptions(final MBeanServerConnection connection, final ObjectName objectName, final String attribute) {
        // Only objectName and attribute are checked here, objectName first. A null connection
        // fails with a NullPointerException at the getAttribute call.
        Checks.nonNull(objectName, "objectName must not be null");
        Checks.nonNull(attribute, "attribute must not be null");
        // Each checked exception is caught and stored, then rethrown once below with the attribute
        // and name in the message. Runtime exceptions from the connection pass through unwrapped.
        Exception ex = null;
        try {
            return connection.getAttribute(objectName, attribute);
        } catch (InstanceNotFoundException e) {
            ex = e;
        } catch (ReflectionException e) {
            ex = e;
        } catch (AttributeNotFoundException e) {
            ex = e;
        } catch (MBeanException e) {
            ex = e;
        } catch (IOException e) {
            ex = e;
        }
        // This is reached only after one of the catch blocks ran, so ex is never null here.
        throw new JMXRuntimeException("Failed to aquire " + attribute + " for ObjectName = " + objectName, ex);
    }

    /**
     * Unregisters the given ObjectName in the platform {@link MBeanServer} and wraps possible checked Exceptions in a {@link JMXRuntimeException}. If the given ObjectName is not registered,
     * nothing happens.
     * 
     * @param objectName
     * @throws JMXRuntimeException wrapping {@link MBeanRegistrationException} or {@link InstanceNotFoundException}
     */
    public static void unregisterMBeanWrapExceptions(final ObjectName objectName) {
        try {
            // Names that are not registered are skipped by unregisterMBean.
            // InstanceNotFoundException here comes only from a removal between its check and its
            // call.
            unregisterMBean(objectName);
        } catch (MBeanRegistrationException e) {
            throw new JMXRuntimeException(e);
        } catch (InstanceNotFoundException e) {
            throw new JMXRuntimeException(e);
        }
    }

    /**
     * Registers an MBean in the platform {@link MBeanServer} and wraps possible checked Exceptions in a {@link JMXRuntimeException}.
     */
    @SuppressWarnings("PMD")
    public static final void registerMBeanWrapExceptions(final Object mbeanImplementation, final ObjectName objectName) {
        try {
            // Each of the three checked registration exceptions becomes a JMXRuntimeException,
            // with the original as its cause.
            registerMBean(mbeanImplementation, objectName);
        } catch (InstanceAlreadyExistsException e) {
            throw new JMXRuntimeException(e);
        } catch (MBeanRegistrationException e) {
            throw new JMXRuntimeException(e);
        } catch (NotCompliantMBeanException e) {
            throw new JMXRuntimeException(e);
        }
    }
}
