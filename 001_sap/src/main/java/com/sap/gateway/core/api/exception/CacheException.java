package com.sap.gateway.core.api.exception;

/**
 * Raised when a cache cannot be created or removed.
 */
public class CacheException extends Exception {
	private static final long serialVersionUID = 1L;

	public CacheException(String message) {
		super(message);
	}
}
