package com.sap.gateway.core.api.exception;

import org.apache.olingo.odata2.api.exception.ODataException;

/**
 * Raised by a virus scan provider that rejects content.
 */
public class VirusScanException extends ODataException {
	private static final long serialVersionUID = 1L;

	public VirusScanException(String message) {
		super(message);
	}
}
