package com.sap.gateway.v4.rt.core.util;

import org.slf4j.MDC;

/**
 * Puts the request details into the SLF4J MDC for the log lines of this request.
 */
public class LoggingUtil {

	private static final String[] MDC_KEYS = { "pathInfo", "requestURI" };

	/**
	 * @param values pathInfo and requestURI, in this order; a null value removes its key
	 */
	public static void populateMDC(String[] values) {
		for (int i = 0; i < MDC_KEYS.length && i < values.length; i++) {
			if (values[i] == null) {
				MDC.remove(MDC_KEYS[i]);
			} else {
				MDC.put(MDC_KEYS[i], values[i]);
			}
		}
	}
}
