/*
 * Wraps an MBean implementation as a StandardMBean behind a separate interface, and fills in JMX
 * metadata from annotations. StandardMBean calls the overridden getDescription and
 * getParameterName hooks while it builds its MBeanInfo. Each hook looks up the interface or a
 * method through beanInfoCache and returns the annotation value, or the default JMX supplied when
 * there is none. The registration callbacks are forwarded to the implementation.
 */
package com.sap.it.commons.jmx;

import com.sap.it.commons.lang.annotation.AnnotationTools;

import javax.management.JMX;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * Wrapping JMX MBeans to distinct the bean implementation from the MBean interface. In addition this class adds support for informative annotations like {@link Description}
 */
class AnnotatedStandardMBean extends StandardMBean implements MBeanRegistration{

	protected final Object mbeanImplementation;
	private final MBeanRegistration mBeanRegistration;
	private final MBeanInfoCache beanInfoCache;

	public <T> AnnotatedStandardMBean(final T mbeanImplementation, final Class<T> mbeanInterface) throws NotCompliantMBeanException {
		// The third argument is true when JMX.isMXBeanInterface recognises the interface as an
		// MXBean, so the same wrapper serves both standard MBeans and MXBeans.
		super(mbeanImplementation, mbeanInterface, JMX.isMXBeanInterface(mbeanInterface));
		this.mbeanImplementation = mbeanImplementation;
		// Implementations that do not implement MBeanRegistration get
		// NullMBeanRegistration.INSTANCE, so the four callbacks below can forward without null
		// checks.
		this.mBeanRegistration = mbeanImplementation instanceof MBeanRegistration ? (MBeanRegistration) mbeanImplementation : NullMBeanRegistration.INSTANCE;
		beanInfoCache = new MBeanInfoCache(mbeanInterface);
	}

	@Override
	protected String getDescription(final MBeanInfo info) {
		// The interface Class is an AnnotatedElement, so a Description on the interface replaces
		// the description JMX derived.
		return AnnotationTools.getDescription(beanInfoCache.getMbeanInterface(), info.getDescription());
	}

	@Override
	protected String getDescription(final MBeanOperationInfo op) {
		return AnnotationTools.getDescription(beanInfoCache.methodFor(op), op.getDescription());
	}

	@Override
	protected String getDescription(final MBeanAttributeInfo attr) {
		return AnnotationTools.getDescription(beanInfoCache.methodFor(attr), attr.getDescription());
	}

	@Override
	protected String getParameterName(final MBeanOperationInfo op, final MBeanParameterInfo param, final int paramNo) {
		// paramNo indexes the method's parameter annotations; a null method keeps the name JMX
		// supplied.
		return AnnotationTools.getParameterName(beanInfoCache.methodFor(op), paramNo, param.getName());
	}

	@Override
	public void postDeregister() {
		this.mBeanRegistration.postDeregister();
	}

	@Override
	public void postRegister(final Boolean registrationDone) {
		this.mBeanRegistration.postRegister(registrationDone);
	}

	@Override
	public void preDeregister() throws Exception {
		this.mBeanRegistration.preDeregister();
	}

	@Override
	public ObjectName preRegister(final MBeanServer server, final ObjectName name) throws Exception {
		// Whatever ObjectName the delegate returns is the name the server registers under, so the
		// implementation may choose or replace it.
		return this.mBeanRegistration.preRegister(server, name);
	}

}
