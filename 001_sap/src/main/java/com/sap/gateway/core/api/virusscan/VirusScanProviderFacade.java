package com.sap.gateway.core.api.virusscan;

/**
 * Where the hosting platform hands in its virus scanner.
 */
public class VirusScanProviderFacade {
	private static volatile IVirusScanProvider virusScanProvider;

	public static void setVirusScanProvider(IVirusScanProvider provider) {
		virusScanProvider = provider;
	}

	/**
	 * @return the virus scanner, or null if none was handed in
	 */
	public static IVirusScanProvider getVirusScanProvider() {
		return virusScanProvider;
	}
}
