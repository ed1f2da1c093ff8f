package com.sap.gateway.core.api.exception;

import org.apache.olingo.odata2.api.commons.HttpStatusCodes;
import org.apache.olingo.odata2.api.exception.ODataApplicationException;

/**
 * An error reported by a backend, built from its error context. Without an HTTP status in the
 * context the status is 500.
 */
public class BaseException extends ODataApplicationException {
	private static final long  serialVersionUID = 1L;
	private final ErrorContext errorContext;

	public BaseException(ErrorContext errorContext) {
		super(errorContext.getMessage(), errorContext.getLocale(),
				errorContext.getHttpStatus() == null ? HttpStatusCodes.INTERNAL_SERVER_ERROR : errorContext.getHttpStatus(),
				errorContext.getErrorCode(), errorContext.getException());
		this.errorContext = errorContext;
	}

	public ErrorContext getBepErrorInfo() {
		return errorContext;
	}
}
