/*
 * Olingo calls handleError when a request fails; it writes the HTTP status, message and exception
 * to this class's logger at error level, then lets EntityProvider write the OData error document
 * that becomes the response.
 */
package com.sap.gateway.core.odata4sap;

import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.processor.ODataErrorCallback;
import org.apache.olingo.odata2.api.processor.ODataErrorContext;
import org.apache.olingo.odata2.api.processor.ODataResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each error of a request and answers it with the OData error document.
 */
public class ODataErrorCallbackImpl implements ODataErrorCallback {
	private static final Logger log = LoggerFactory.getLogger(ODataErrorCallbackImpl.class);

	@Override
	public ODataResponse handleError(ODataErrorContext context) {
		// The exception goes in as the last argument so slf4j prints its stack trace.
		log.error(context.getHttpStatus() + " " + context.getMessage(), context.getException());
		return EntityProvider.writeErrorDocument(context);
	}
}
