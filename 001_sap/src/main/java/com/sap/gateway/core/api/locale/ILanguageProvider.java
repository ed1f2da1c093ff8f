package com.sap.gateway.core.api.locale;

import org.apache.olingo.odata2.api.processor.ODataContext;

/**
 * The language the hosting platform chooses for a request.
 */
public interface ILanguageProvider {
	/**
	 * @return the language tag, such as "en", or null or "" to keep the request's own
	 */
	String getLanguage(ODataContext context);
}
