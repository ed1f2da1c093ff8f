package com.sap.gateway.core.api.enums;

/**
 * The kinds of requests the runtime marks in the OData context (parameter GWaaS-RequestType).
 */
public final class RequestType {
	private RequestType() {
	}

	public enum Type {
		SERVICE_DOCUMENT, SERVICE_METADATA_DOCUMENT
	}
}
