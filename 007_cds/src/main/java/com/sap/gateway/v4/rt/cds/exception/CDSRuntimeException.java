/*
 * Error type for failures while serving CDS data; each constructor hands its message key, text,
 * status code, locale and optional cause or parameters unchanged to OdataGateWayException.
 */
package com.sap.gateway.v4.rt.cds.exception;

import com.sap.gateway.v4.rt.api.exceptions.OdataGateWayException;

import java.util.Locale;

public class CDSRuntimeException extends OdataGateWayException {

	public static enum MessageKeys implements MessageKey {
		NOT_IMPLEMENTED, QUERY_FAILED, NO_CONNECTION, INTERNAL_ERROR, NO_ENTITY_FOUND, TOP_SKIP_LIMITATION, INCORRECT_FORMAT,
		SERVER_PAGE_SIZE;

		/**
		 * Keys are the constant names, so QUERY_FAILED gives "QUERY_FAILED", and renaming a
		 * constant changes the key it reports.
		 */
		public String getKey() {
			return name();
		}
	}

	public CDSRuntimeException(MessageKey messageKey, String msg, int statusCode, Locale locale) {
		super(messageKey, msg, statusCode, locale);
	}

	public CDSRuntimeException(MessageKey messageKey, String msg, int statusCode, Locale locale, String... parameters) {
		super(messageKey, msg, statusCode, locale, parameters);
	}

	public CDSRuntimeException(MessageKey messageKey, String msg, int statusCode, Locale locale, Throwable cause,
			String... parameters) {
		super(messageKey, msg, statusCode, locale, cause, parameters);
	}

	public CDSRuntimeException(MessageKey messageKey, String msg, int statusCode, Locale locale, Throwable cause) {
		super(messageKey, msg, statusCode, locale, cause);
	}

}
