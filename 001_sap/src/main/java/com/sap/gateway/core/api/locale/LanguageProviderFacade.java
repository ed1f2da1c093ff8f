package com.sap.gateway.core.api.locale;

/**
 * Where the hosting platform hands in its language provider.
 */
public class LanguageProviderFacade {
	private static volatile ILanguageProvider languageProvider;

	public static void setLanguageProvider(ILanguageProvider provider) {
		languageProvider = provider;
	}

	/**
	 * @return the language provider, or null if none was handed in
	 */
	public static ILanguageProvider getLanguageProvider() {
		return languageProvider;
	}
}
