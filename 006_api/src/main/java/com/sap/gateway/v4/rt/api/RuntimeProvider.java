/*
 * Groups the metadata provider, data provider and extension registry that
 * RuntimeProviderFactory.getRuntimeProvider hands out for a name.
 */
package com.sap.gateway.v4.rt.api;

import com.sap.gateway.v4.rt.api.extensions.ExtensionRegistry;

import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;

public interface RuntimeProvider {

	CsdlAbstractEdmProvider getEdmProvider();
	
	DataProvider getDataProvider();
	
	ExtensionRegistry getExtensionRegistry();
}
