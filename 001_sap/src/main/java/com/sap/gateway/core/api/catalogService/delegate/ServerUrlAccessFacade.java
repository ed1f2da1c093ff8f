package com.sap.gateway.core.api.catalogService.delegate;

import com.sap.gateway.core.api.catalogService.url.IServerUrl;

/**
 * Where the hosting platform hands in the URLs of its server.
 */
public class ServerUrlAccessFacade {
	private static volatile IServerUrl serverUrl;

	public static void setServerUrl(IServerUrl url) {
		serverUrl = url;
	}

	/**
	 * @return the server URLs, or null if none were handed in
	 */
	public static IServerUrl getServerUrl() {
		return serverUrl;
	}
}
