/*
 * Abstract factory that resolves a RuntimeProvider by name and is configured through setMPC,
 * setDPC and setExtensionConfig; subclasses implement it.
 */
package com.sap.gateway.v4.rt.api;

import java.util.Set;

import org.apache.olingo.commons.api.ex.ODataException;

public abstract class RuntimeProviderFactory {

	public abstract RuntimeProvider getRuntimeProvider(String entityName) throws ODataException;
	
	public abstract void setMPC(String mpc);
	
	public abstract void setDPC(String dpc);
	
	public abstract void setExtensionConfig(ExtensionConfig extensionConfig);

	/**
	 * The base default is 0; subclasses may override it.
	 */
	public int getSplit() {
		return 0;
	}

	public abstract void cleanProviders();

	public abstract Set<String> getEndPoints() throws ODataException;

	
}
