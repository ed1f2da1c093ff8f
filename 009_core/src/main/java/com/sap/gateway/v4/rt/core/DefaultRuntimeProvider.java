/*
 * Holds a model provider and a data provider class name, and builds a new data provider by
 * reflection on each getDataProvider call. The model provider is either passed in or created from
 * a class name. The extension registry is either passed in or built on first use from the
 * extension config. When the registry reports data provider extensions, the new data provider is
 * wrapped in an ExtensionDataProvider.
 */
package com.sap.gateway.v4.rt.core;

import com.sap.gateway.v4.rt.api.DataProvider;
import com.sap.gateway.v4.rt.api.ExtensionConfig;
import com.sap.gateway.v4.rt.api.RuntimeProvider;
import com.sap.gateway.v4.rt.api.extensions.ExtensionRegistry;
import com.sap.gateway.v4.rt.core.extensions.ExtensionDataProvider;
import com.sap.gateway.v4.rt.core.extensions.ExtensionRegistryImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlEdmProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultRuntimeProvider implements RuntimeProvider {

	private CsdlAbstractEdmProvider edmProvider = null;
	/**
	 * Class name passed to Class.forName on every getDataProvider call.
	 */
	private String DPC;
	private ExtensionConfig extensionConfig;
	/**
	 * Null until grantExtensionRegistry builds it, unless the second constructor supplied one.
	 */
	private ExtensionRegistry extensionRegistry;

	final static Logger logger = LoggerFactory.getLogger(DefaultRuntimeProvider.class);

	public DefaultRuntimeProvider(CsdlAbstractEdmProvider cEdmProvider, String DPC,
			ExtensionConfig extensionConfig) {
		this.edmProvider = cEdmProvider;
		this.DPC = DPC;
		this.extensionConfig = extensionConfig;
	}
	
	public DefaultRuntimeProvider(CsdlAbstractEdmProvider cEdmProvider, String DPC,
			ExtensionRegistry extensionRegistry) {
		this.edmProvider = cEdmProvider;
		this.DPC = DPC;
		this.extensionRegistry = extensionRegistry;
	}
	
	/*
	 * Instantiates the model provider from its class name
	 */
	public DefaultRuntimeProvider(String MPC, String DPC, ExtensionConfig extensionConfig) {
		try {
			// The named class needs an accessible no-argument constructor. Its failures are
			// rethrown as IllegalStateException.
			this.edmProvider = (CsdlAbstractEdmProvider) Class.forName(MPC).newInstance();
			this.extensionConfig = extensionConfig;
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new IllegalStateException("Error while initializing Model Provider ", e);
		}
		this.DPC = DPC;
	}

	public CsdlAbstractEdmProvider getEdmProvider() {
		return this.edmProvider;
	}

	public DataProvider getDataProvider() {
		DataProvider dataProvider;
		try {
			// Resolved before instantiation, so the registry is created and its extensions
			// registered on the first call even if building the data provider then fails.
			final ExtensionRegistry extensionRegistry = grantExtensionRegistry();
			try {
				// A public constructor taking CsdlEdmProvider is preferred and receives this model
				// provider. Otherwise the no-argument constructor is used.
				final Constructor<?> constructorWithEdm = Class.forName(DPC).getConstructor(CsdlEdmProvider.class);
				dataProvider = (DataProvider) constructorWithEdm.newInstance(edmProvider);
			} catch (final NoSuchMethodException e) {
				dataProvider = (DataProvider) Class.forName(DPC).newInstance();
			}
			// The registry is kept with the data provider only when it has data provider
			// extensions.
			if (!extensionRegistry.dataProviderExtensionsRegistered()) {
				return dataProvider;
			} else {
				return new ExtensionDataProvider(extensionRegistry, dataProvider);
			}
		} catch (final InstantiationException | IllegalAccessException | ClassNotFoundException | IllegalArgumentException | InvocationTargetException e) {
			logger.error("Error while initializing DataProvider", e);
			return null;
		}		
	}

	public ExtensionRegistry getExtensionRegistry() {
		return extensionRegistry;
	}

	private ExtensionRegistry grantExtensionRegistry() {
		if (extensionRegistry == null) {
			// Built once and reused by later calls. The strict service name flag and the extension
			// classes come from extensionConfig.
			extensionRegistry = ExtensionRegistryImpl.getInstance(extensionConfig.isStrictServiceNameResolution());
			extensionRegistry.registerExtensions(extensionConfig.getExtensionClasses());
		}
		return extensionRegistry;
	}

}
