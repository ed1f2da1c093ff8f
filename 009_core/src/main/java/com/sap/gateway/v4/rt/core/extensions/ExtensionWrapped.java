/*
 * Common view of a wrapped Olingo processor or data provider: prepareFor hands back a proxy that
 * records a call, proceed replays it on the real target, and the getters expose the recorded
 * request data.
 */
package com.sap.gateway.v4.rt.core.extensions;

import com.sap.gateway.v4.rt.api.DataSourceParams;
import com.sap.gateway.v4.rt.api.extensions.ExtensionException;
import com.sap.gateway.v4.rt.api.extensions.ExtensionHolder;

import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.uri.UriInfo;

public interface ExtensionWrapped<T> {
	DataSourceParams getDSParams();

	Object proceed() throws ExtensionException;

	T prepareFor(ExtensionHolder extension);

	UriInfo getProcessUriInfo();
	
	ExtensionHolder getExtensionHolder();

	ODataRequest getODataRequest();
}
