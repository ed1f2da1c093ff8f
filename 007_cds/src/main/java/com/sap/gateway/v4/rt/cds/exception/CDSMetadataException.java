/*
 * Error type for CDS metadata problems; each constructor passes its message key, text, status
 * code, locale and optional cause or parameters straight to OdataGateWayException.
 */
package com.sap.gateway.v4.rt.cds.exception;

import com.sap.gateway.v4.rt.api.exceptions.OdataGateWayException;

import java.util.Locale;

public class CDSMetadataException extends OdataGateWayException {

	public static enum MessageKeys implements MessageKey {
		ANNOTATION_CREATION_ERROR, UNAVAILABLE_NAVIGATION, NO_DB_CONNECTION_METADATA, METADATA_CREATION_FAILURE,
		SUBCONTEXT_NOT_ALLOWED, NO_ARTICATS_AVAILABLE, METADATA_ACCESS_FAIL, NON_CONTEXT_ARTIFACT_PUBLISHED,
		SUBCONTEXT_EXIST_ERROR;

		/**
		 * The key is the constant's own name, so SUBCONTEXT_EXIST_ERROR yields
		 * "SUBCONTEXT_EXIST_ERROR", and renaming a constant changes its key.
		 */
		public String getKey() {
			return name();
		}
	}

	public CDSMetadataException(MessageKey messageKey, String msg, int statusCode, Locale locale) {
		super(messageKey, msg, statusCode, locale);
	}

	/**
	 * The runtime provider factory uses this form, passing the context name as the single
	 * parameter.
	 */
	public CDSMetadataException(MessageKey messageKey, String msg, int statusCode, Locale locale,
			String... parameters) {
		super(messageKey, msg, statusCode, locale, parameters);
	}

	public CDSMetadataException(MessageKey messageKey, String msg, int statusCode, Locale locale, Throwable cause,
			String... parameters) {
		super(messageKey, msg, statusCode, locale, cause, parameters);
	}

	public CDSMetadataException(MessageKey messageKey, String msg, int statusCode, Locale locale, Throwable cause) {
		super(messageKey, msg, statusCode, locale, cause);
	}

}
