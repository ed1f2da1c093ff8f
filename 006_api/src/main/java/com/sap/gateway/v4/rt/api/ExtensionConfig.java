/*
 * Supplies extension classes and a strict service-name resolution flag to RuntimeProviderFactory.
 */
package com.sap.gateway.v4.rt.api;

import java.util.List;

public interface ExtensionConfig {
	
	List<Class<?>> getExtensionClasses();
	boolean isStrictServiceNameResolution();

}
