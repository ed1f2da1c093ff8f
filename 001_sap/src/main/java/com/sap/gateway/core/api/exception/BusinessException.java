package com.sap.gateway.core.api.exception;

/**
 * An error in the business logic of a backend.
 */
public class BusinessException extends BaseException {
	private static final long serialVersionUID = 1L;

	public BusinessException(ErrorContext errorContext) {
		super(errorContext);
	}
}
