package com.sap.gateway.core.api.exception;

import java.util.Locale;

import org.apache.olingo.odata2.api.commons.HttpStatusCodes;
import org.apache.olingo.odata2.api.exception.ODataApplicationException;

/**
 * An error of the service lookup, such as an unknown service or destination, answered with its
 * HTTP status and error code.
 */
public class IGWServiceException extends ODataApplicationException {
	private static final long serialVersionUID = 1L;

	public IGWServiceException(String message, Locale locale, HttpStatusCodes status, String errorCode) {
		super(message, locale, status, errorCode);
	}

	public IGWServiceException(String message, Locale locale, HttpStatusCodes status, String errorCode, Throwable cause) {
		super(message, locale, status, errorCode, cause);
	}
}
