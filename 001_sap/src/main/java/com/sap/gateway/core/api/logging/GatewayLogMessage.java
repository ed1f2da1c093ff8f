/*
 * Fixed message templates that GatewayLogger fills with MessageFormat, each constant holding
 * exactly one text.
 */
package com.sap.gateway.core.api.logging;

/**
 * The messages of the gateway runtime; {0}, {1}, ... stand for the arguments they are logged with.
 */
public enum GatewayLogMessage {
	/**
	 * Arguments run service name, namespace, version, failure text; MessageFormat treats a single
	 * apostrophe as a quote, so one added to any text must be doubled.
	 */
	CoreRtGetServiceFailed("Service {0} of namespace {1} in version {2} could not be read from the service repository: {3}"),
	CoreRtServiceUnavailable("Service {0} of namespace {1} in version {2} is not available"),
	CoreRtGetODataProcessorFailed("The OData processor of service {0} of namespace {1} in version {2} could not be created: {3}"),
	CoreRtMultiOriginAndOriginNotSupp("Multi origin and origin together are not supported: {0}"),
	PreconditionFailed("Precondition failed"),
	MethodNotAllowed("Method not allowed");

	private final String messageText;

	private GatewayLogMessage(String messageText) {
		this.messageText = messageText;
	}

	public String getMessageText() {
		return messageText;
	}
}
