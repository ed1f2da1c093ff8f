/*
 * At web-application start, reads context init parameters and registers a provider setup
 * statically on RuntimeProviderFacade, which the servlets later use per request. If "RPF" names a
 * class, it is loaded by reflection as a RuntimeProviderFactory and given the MPC and DPC values
 * and an extension config. Otherwise a DefaultRuntimeProvider is built from the same three values.
 * getExtensionConfig picks one of three ExtensionConfigFactory calls depending on which parameters
 * are present. Class-loading and instantiation failures become IllegalStateException, thrown out
 * of contextInitialized.
 */
package com.sap.gateway.v4.rt.core.web;

import com.sap.gateway.v4.rt.api.ExtensionConfig;
import com.sap.gateway.v4.rt.api.RuntimeProviderFactory;
import com.sap.gateway.v4.rt.core.DefaultRuntimeProvider;
import com.sap.gateway.v4.rt.core.RuntimeProviderFacade;
import com.sap.gateway.v4.rt.core.extensions.ExtensionConfigFactory;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODataApplicationInitializer implements ServletContextListener {
	/**
	 * These are names of context init parameters read by getExtensionConfig; ExtensionConfig takes
	 * precedence over ExtensionClass.
	 */
	public static final String PARAMETER_EXTENSION_CONFIG = "ExtensionConfig";
	public static final String PARAMETER_EXTENSION_CLASS = "ExtensionClass";
	public static final String EXTENSION_STRICT_SERVICE_NAME_RESOLUTION = "ExtensionStrictServiceNameResolution"; 
	@SuppressWarnings("squid:S1444")
	public static final Logger logger = LoggerFactory.getLogger(ODataApplicationInitializer.class);
	
       @Override
	public void contextDestroyed(ServletContextEvent sce) {		
	}

       @Override
	public void contextInitialized(ServletContextEvent sce) {
           
	       ServletContext sCtx = sce.getServletContext();
	       String MPC, DPC, RPF;
	       // A missing parameter yields null, which is passed on unchanged in both branches.
	       MPC = sCtx.getInitParameter("MPC");
	       DPC = sCtx.getInitParameter("DPC");
	       RPF = sCtx.getInitParameter("RPF");
	       if (RPF != null) {
	           try {
	               // The class needs an accessible no-argument constructor; a class that is not a
	               // RuntimeProviderFactory raises ClassCastException, which this catch does not
	               // cover.
	               RuntimeProviderFactory rpf = (RuntimeProviderFactory) Class.forName(RPF).newInstance();
	               rpf.setMPC(MPC);
	               rpf.setDPC(DPC);
	               rpf.setExtensionConfig(getExtensionConfig(sCtx));
	               // The factory is fully configured before it is handed to the facade. A
	               // ClassNotFoundException from getExtensionConfig is also caught below.
	               RuntimeProviderFacade.setRuntimeProviderFactory(rpf);                
	           } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
	               throw new IllegalStateException("Error while Initializing RuntimeProviderFactory", e);
	           }
	       } else {
               try {
                   RuntimeProviderFacade.setDefaultRuntimeProvider(new DefaultRuntimeProvider(MPC, DPC, getExtensionConfig(sCtx)));
               } catch (ClassNotFoundException e) {
                   throw new IllegalStateException("Error while Initializing Default RuntimeProviderFactory", e);
               }
	       }
	}
	private ExtensionConfig getExtensionConfig(ServletContext servletContext)
			throws ClassNotFoundException {
		String extensionConfigClassName = servletContext.getInitParameter(PARAMETER_EXTENSION_CONFIG);
		// Boolean.valueOf treats a missing parameter as false and is true only for "true" in any
		// case, so "TRUE" gives true and "yes" gives false.
		boolean strictServiceNameResolution = Boolean.valueOf(servletContext.getInitParameter(EXTENSION_STRICT_SERVICE_NAME_RESOLUTION));
		// When ExtensionConfig is set, its class name goes straight to the factory and the strict
		// flag is not used. Otherwise ExtensionClass is loaded here, or, if both are absent, a
		// config is built from the flag alone.
		if (extensionConfigClassName == null) {
			String extensionClassName = servletContext.getInitParameter(PARAMETER_EXTENSION_CLASS);
			if (extensionClassName == null) {
				return ExtensionConfigFactory.createExtensionConfig(strictServiceNameResolution);
			} else {
				Class<?> extensionClazz = getClassForName(extensionClassName);
				return ExtensionConfigFactory.createExtensionConfig(extensionClazz, strictServiceNameResolution);
			}
		} else {
			return ExtensionConfigFactory.createExtensionConfig(extensionConfigClassName);
		}
	}

	private Class<?> getClassForName(String extensionClassName) throws ClassNotFoundException {
		try{
			return Class.forName(extensionClassName);
		}catch(ClassNotFoundException e){
		    // The same exception is logged and rethrown so contextInitialized can turn it into an
		    // IllegalStateException.
		    logger.error("Unable to find class during RuntimeProviderProvider creation.", e);
			throw e;
		}
	}
}
