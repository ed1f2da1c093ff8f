/*
 * Checked exception whose message names the unrecognized SOAP version string passed to its
 * constructor.
 */
package com.sap.gateway.ip.core.customdev.processor;

/**
 * Wrong SOAP version.
 */

public class UnknownSoapVersionException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnknownSoapVersionException(String version) {
		super("Wrong SOAP version for SOAP Fault: " + version);
	}
}
