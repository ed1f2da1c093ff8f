/*
 * Exposes an annotated standard MBean that passes notification listener registration and
 * notification metadata on to the implementation it wraps, so listeners added through the MBean
 * server reach that implementation. Each method reads the implementation field inherited from
 * AnnotatedStandardMBean and casts it to NotificationBroadcaster when called. No other state is
 * kept. Removing a listener by listener, filter and handback uses the implementation's own
 * NotificationEmitter removal when it has one. Otherwise it falls back to removing by listener
 * alone.
 */
package com.sap.it.commons.jmx;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * An {@link AnnotatedStandardMBean} that emits the notifications of its implementation, which
 * must be a {@link NotificationBroadcaster}.
 */
class AnnotatedBroadcastingStandardMBean extends AnnotatedStandardMBean implements NotificationEmitter {

    public <T> AnnotatedBroadcastingStandardMBean(final T mbeanImplementation, final Class<T> mbeanInterface) throws NotCompliantMBeanException {
        super(mbeanImplementation, mbeanInterface);
    }

    /**
     * The cast runs on each call, not in the constructor, so an implementation that is not a
     * NotificationBroadcaster fails with ClassCastException only when a notification method is
     * first used.
     */
    private NotificationBroadcaster broadcaster() {
        return (NotificationBroadcaster) mbeanImplementation;
    }

    @Override
    public void addNotificationListener(final NotificationListener listener, final NotificationFilter filter, final Object handback) {
        broadcaster().addNotificationListener(listener, filter, handback);
    }

    @Override
    public void removeNotificationListener(final NotificationListener listener) throws ListenerNotFoundException {
        broadcaster().removeNotificationListener(listener);
    }

    @Override
    public void removeNotificationListener(final NotificationListener listener, final NotificationFilter filter, final Object handback)
            throws ListenerNotFoundException {
        if (mbeanImplementation instanceof NotificationEmitter) {
            ((NotificationEmitter) mbeanImplementation).removeNotificationListener(listener, filter, handback);
        } else {
            // A plain NotificationBroadcaster cannot remove by filter and handback, so this
            // fallback drops every registration of the listener, whatever filter and handback it
            // was added with; JMXToolsTest drives this path with a proxy.
            broadcaster().removeNotificationListener(listener);
        }
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        return broadcaster().getNotificationInfo();
    }

}
