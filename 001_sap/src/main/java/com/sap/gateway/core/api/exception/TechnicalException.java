package com.sap.gateway.core.api.exception;

/**
 * A technical failure, such as an unreachable backend or a missing configuration.
 */
public class TechnicalException extends BaseException {
	private static final long serialVersionUID = 1L;

	public TechnicalException(ErrorContext errorContext) {
		super(errorContext);
	}
}
