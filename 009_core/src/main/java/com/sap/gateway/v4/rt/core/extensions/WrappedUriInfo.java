package com.sap.gateway.v4.rt.core.extensions;

import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.uri.UriInfo;

import com.sap.gateway.v4.rt.core.UriInfoWrapped;

/**
 * The UriInfo handed to a processor extension: the parsed one of the request.
 */
public class WrappedUriInfo extends UriInfoWrapped {

	public WrappedUriInfo(UriInfo uriInfo, ODataRequest request) {
		super(uriInfo);
	}
}
