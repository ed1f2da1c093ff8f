/*
 * Each instance wraps the SLF4J logger of one class and logs templates only at error level.
 */
package com.sap.gateway.core.api.logging;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway logger on SLF4J.
 */
public final class GatewayLogger implements IGatewayLogger {
	private final Logger logger;

	private GatewayLogger(Logger logger) {
		this.logger = logger;
	}

	public static IGatewayLogger getLogger(Class<?> clazz) {
		return new GatewayLogger(LoggerFactory.getLogger(clazz));
	}

	@Override
	public void logErrors(GatewayLogMessage message, String... args) {
		// A placeholder without a matching argument stays in the text as written, such as {3}.
		logger.error(MessageFormat.format(message.getMessageText(), (Object[]) args));
	}
}
