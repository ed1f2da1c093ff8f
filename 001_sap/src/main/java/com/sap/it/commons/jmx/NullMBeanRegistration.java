/*
 * Provides one shared MBeanRegistration whose callbacks change nothing: preRegister hands back the
 * name it was given, and the three other callbacks do nothing.
 */
package com.sap.it.commons.jmx;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registration callbacks that do nothing; the given name is registered unchanged.
 */
final class NullMBeanRegistration implements MBeanRegistration {

    /**
     * One instance serves all callers, since the class has no state and its constructor is
     * private.
     */
    static final NullMBeanRegistration INSTANCE = new NullMBeanRegistration();

    private NullMBeanRegistration() {
    }

    @Override
    public ObjectName preRegister(final MBeanServer server, final ObjectName name) {
        // Returning the argument keeps the registration under the caller's name.
        return name;
    }

    @Override
    public void postRegister(final Boolean registrationDone) {
    }

    @Override
    public void preDeregister() {
    }

    @Override
    public void postDeregister() {
    }

}
