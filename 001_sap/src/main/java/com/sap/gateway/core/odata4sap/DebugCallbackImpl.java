package com.sap.gateway.core.odata4sap;

import org.apache.olingo.odata2.api.ODataDebugCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows the debug output of a request (odata-debug) while this class's logger is on debug level.
 */
public class DebugCallbackImpl implements ODataDebugCallback {
	private static final Logger log = LoggerFactory.getLogger(DebugCallbackImpl.class);

	@Override
	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}
}
