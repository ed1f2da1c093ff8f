/*
 * Checked exception for a rejected SOAP 1.2 fault code; its message appends the code QName's
 * string form.
 */
package com.sap.gateway.ip.core.customdev.processor;

import javax.xml.namespace.QName;

/**
 * Wrong SOAP 1.2 Fault Code.
 */

public class UnknownFaultCodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnknownFaultCodeException(QName faultCode) {
		super("fault Code not allowed in SOAP 1.2: " + faultCode);
	}
}
