package com.sap.gateway.core.api.logging;

/**
 * Logs the messages of the gateway runtime.
 */
public interface IGatewayLogger {
	/**
	 * Logs the text of the message, with the arguments put into its placeholders, as an error.
	 */
	void logErrors(GatewayLogMessage message, String... args);
}
