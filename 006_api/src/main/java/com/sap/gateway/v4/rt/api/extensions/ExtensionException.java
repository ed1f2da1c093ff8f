package com.sap.gateway.v4.rt.api.extensions;

import java.util.Locale;

import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;

/**
 * Wraps a failure of an extension or of the default processing it performed.
 */
public class ExtensionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExtensionException(Throwable cause) {
		super(cause);
	}

	/**
	 * The ODataApplicationException in the cause chain, else a 500 one.
	 */
	public ODataApplicationException convert() {
		for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof ODataApplicationException) {
				return (ODataApplicationException) cause;
			}
		}
		return new ODataApplicationException("Some not expected error occurred.",
				HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, getCause());
	}
}
