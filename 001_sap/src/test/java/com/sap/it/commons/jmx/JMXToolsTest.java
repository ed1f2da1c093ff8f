/*
 * Registers a Counter on the JVM-wide platform MBean server through JMXTools. It checks that
 * Description and ParameterName annotations reach the MBeanInfo, and that attributes and
 * operations work through the server. It also checks that notifications sent by the implementation
 * reach listeners added on the server. The last test removes a listener by filter and handback
 * from a broadcaster that is no emitter. Each test uses its own ObjectName and unregisters it, so
 * the shared server keeps no leftovers.
 */
package com.sap.it.commons.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.it.commons.lang.annotation.Description;
import com.sap.it.commons.lang.annotation.ParameterName;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class JMXToolsTest {

    @Description("A counter")
    public interface CounterMBean {
        @Description("The current count")
        int getCount();

        @Description("Adds to the count")
        int add(@ParameterName("amount") int amount);
    }

    /**
     * Extending NotificationBroadcasterSupport makes Counter both a NotificationBroadcaster and a
     * NotificationEmitter. add uses the new count as the sequence number, so add(2) on a fresh
     * counter sends sequence 2.
     */
    public static class Counter extends NotificationBroadcasterSupport implements CounterMBean {
        private int count;

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public int add(int amount) {
            count += amount;
            sendNotification(new Notification("counter.added", this, count));
            return count;
        }
    }

    @Test
    void annotatedMBeanIsRegisteredDescribedReadInvokedAndUnregistered() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("test:type=Counter");
        JMXTools.registerMBeanWrapExceptions(JMXTools.wrapAnnotatedStandardMBean(new Counter(), CounterMBean.class), name);

        MBeanInfo info = server.getMBeanInfo(name);
        assertEquals("A counter", info.getDescription());
        // CounterMBean has exactly one attribute, Count, and one operation, add, so index 0 picks
        // each of them.
        assertEquals("The current count", info.getAttributes()[0].getDescription());
        assertEquals("Adds to the count", info.getOperations()[0].getDescription());
        assertEquals("amount", info.getOperations()[0].getSignature()[0].getName());
        // The signature names the primitive type "int", matching the interface parameter, and the
        // boxed result 5 is the new count.
        assertEquals(5, server.invoke(name, "add", new Object[] { 5 }, new String[] { "int" }));
        assertEquals(5, JMXTools.getMBeanAttributeWrapExceptions(server, name, "Count"));

        JMXTools.unregisterMBeanWrapExceptions(name);
        assertFalse(server.isRegistered(name));
        // Once unregistered, reading the attribute through the wrapping helper is expected to
        // throw JMXRuntimeException.
        assertThrows(JMXRuntimeException.class, () -> JMXTools.getMBeanAttributeWrapExceptions(server, name, "Count"));
    }

    @Test
    void broadcastingMBeanEmitsTheNotificationsOfItsImplementation() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("test:type=BroadcastingCounter");
        JMXTools.registerMBean(JMXTools.wrapAnnotatedBroadcastingMBean(new Counter(), CounterMBean.class), name);
        List<Notification> received = new ArrayList<Notification>();
        server.addNotificationListener(name, (notification, handback) -> received.add(notification), null, null);

        server.invoke(name, "add", new Object[] { 2 }, new String[] { "int" });
        // With no executor, NotificationBroadcasterSupport delivers notifications in the calling
        // thread. The listener therefore already has the notification when invoke returns, and
        // unregistering before the asserts is fine.
        JMXTools.unregisterMBean(name);

        assertEquals(1, received.size());
        assertEquals(2, received.get(0).getSequenceNumber());
        // A Runnable is no NotificationBroadcaster, so wrapping it as a broadcasting MBean is
        // expected to be refused.
        assertThrows(IllegalArgumentException.class,
                () -> JMXTools.wrapAnnotatedBroadcastingMBean((Runnable) () -> { }, Runnable.class));
    }

    @Test
    void listenerWithFilterAndHandbackIsRemovedFromAPlainBroadcaster() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("test:type=PlainCounter");
        Counter counter = new Counter();
        // a NotificationBroadcaster that is no NotificationEmitter
        CounterMBean plain = (CounterMBean) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CounterMBean.class, NotificationBroadcaster.class }, (proxy, method, args) -> method.invoke(counter, args));
        // The proxy implements only CounterMBean and NotificationBroadcaster and forwards each
        // call to counter. The wrapper's NotificationEmitter check therefore fails, and removal
        // takes the one-argument fallback.
        JMXTools.registerMBean(JMXTools.wrapAnnotatedBroadcastingMBean(plain, CounterMBean.class), name);
        List<Notification> received = new ArrayList<Notification>();
        NotificationListener listener = (notification, handback) -> received.add(notification);
        NotificationFilter filter = notification -> true;
        server.addNotificationListener(name, listener, filter, "handback");

        server.removeNotificationListener(name, listener, filter, "handback");
        server.invoke(name, "add", new Object[] { 2 }, new String[] { "int" });
        JMXTools.unregisterMBean(name);

        // The fallback removed the listener before add(2) ran, so the notification reached no one.
        assertEquals(0, received.size());
    }
}
