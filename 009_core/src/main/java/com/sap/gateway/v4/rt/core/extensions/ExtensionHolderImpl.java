/*
 * Holds one registered extension: its type, service name, name, the object it belongs to and the
 * reflected Method for it. All five values are set once in the constructor and never change
 * afterwards; the getters only return them, so one instance can be shared by every lookup that
 * returns it.
 */
package com.sap.gateway.v4.rt.core.extensions;

import com.sap.gateway.v4.rt.api.extensions.ExtensionHolder;

import java.lang.reflect.Method;

public class ExtensionHolderImpl implements ExtensionHolder {

	private final ExtensionType type;
	private final Method method;
	private final Object instance;
	private final String name;
	private final String servicename;

	public ExtensionHolderImpl(final ExtensionType type, final String servicename, final String name, final Object instance,
			final Method method) {
		this.type = type;
		this.servicename = servicename;
		this.name = name;
		this.instance = instance;
		this.method = method;
	}

	@Override
	public ExtensionType getType() {
		return type;
	}
	
	@Override
	public String getServiceName() {
		return this.servicename;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Object getInstance() {
		return instance;
	}

	@Override
	public Method getMethod() {
		return method;
	}
	
}
