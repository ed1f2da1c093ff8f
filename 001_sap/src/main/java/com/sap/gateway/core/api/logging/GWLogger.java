/*
 * Wraps an SLF4J logger named after the given class and writes debug, warn and error text behind a
 * fixed prefix that names the service.
 */
package com.sap.gateway.core.api.logging;

import com.sap.gateway.core.api.srvrepo.IServiceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger of a class working for a service; each message is prefixed with the service.
 */
public class GWLogger {
	private final Logger logger;
	private final String prefix;

	public GWLogger(String className, IServiceInfo service) {
		this.logger = LoggerFactory.getLogger(className);
		// Built once; namespace NS, service S and version 1 give "NS/S/1: ", and a null part
		// appears as "null".
		this.prefix = service.getNamespace() + "/" + service.getServiceName() + "/" + service.getVersion() + ": ";
	}

	public boolean isDebug() {
		return logger.isDebugEnabled();
	}

	public void debug(String message) {
		logger.debug(prefix + message);
	}

	public void warning(String message) {
		logger.warn(prefix + message);
	}

	public void error(String message, Throwable cause) {
		logger.error(prefix + message, cause);
	}
}
