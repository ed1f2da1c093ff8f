package com.sap.gateway.core.api.exception;

/**
 * An error in the metadata of a backend service.
 */
public class MetadataException extends BaseException {
	private static final long serialVersionUID = 1L;

	public MetadataException(ErrorContext errorContext) {
		super(errorContext);
	}
}
