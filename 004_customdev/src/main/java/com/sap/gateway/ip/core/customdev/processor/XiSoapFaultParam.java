package com.sap.gateway.ip.core.customdev.processor;

import javax.xml.namespace.QName;

/**
 * Parameters for the creation of a Soap Fault that is compatible to SAP XI.
 *
 */
public class XiSoapFaultParam {
	/**
	 * All fields start as null. throwXiSoapFault passes faultcode and faultactor to the fault
	 * unchecked.
	 */
	private QName faultcode;
	private String faultstring;
	private String faultactor;
	/**
	 * The fields sapP1 through sapStack fill the SAP:Error detail in the order P1, P2, P3, P4,
	 * AdditionalText, Stack. Each is escaped for &, < and > first. A value never set appears as
	 * the text "null".
	 */
	private String sapP1;
	private String sapP2;
	private String sapP3;
	private String sapP4;
	private String sapAdditionalText;
	private String sapStack;

	/**
	 * SOAP 1.1 faultstring element
	 */
	public String getFaultstring() {
		return faultstring;
	}

	/**
	 * SOAP 1.1 faultstring element
	 *
	 * @param faultstring
	 */
	public void setFaultstring(String faultstring) {
		this.faultstring = faultstring;
	}

	/**
	 * SOAP 1.1 faultactor element
	 */
	public String getFaultactor() {
		return faultactor;
	}

	/**
	 * SOAP 1.1 faultactor element
	 *
	 * @param faultactor
	 */
	public void setFaultactor(String faultactor) {
		this.faultactor = faultactor;
	}

	/**
	 * Any text is allowed; markup characters are escaped when the detail is built.
	 */
	public String getSapP1() {
		return sapP1;
	}

	public void setSapP1(String sapP1) {
		this.sapP1 = sapP1;
	}

	public String getSapP2() {
		return sapP2;
	}

	public void setSapP2(String sapP2) {
		this.sapP2 = sapP2;
	}

	public String getSapP3() {
		return sapP3;
	}

	public void setSapP3(String sapP3) {
		this.sapP3 = sapP3;
	}

	public String getSapAdditionalText() {
		return sapAdditionalText;
	}

	public void setSapAdditionalText(String sapAdditionalText) {
		this.sapAdditionalText = sapAdditionalText;
	}

	public String getSapP4() {
		return sapP4;
	}

	public void setSapP4(String sapP4) {
		this.sapP4 = sapP4;
	}

	public String getSapStack() {
		return sapStack;
	}

	public void setSapStack(String sapStack) {
		this.sapStack = sapStack;
	}

	/**
	 * SOAP 1.1 faultcode element
	 */
	public QName getFaultcode() {
		return faultcode;
	}

	/**
	 * SOAP 1.1 faultcode element
	 *
	 * @param faultcode
	 */
	public void setFaultcode(QName faultcode) {
		this.faultcode = faultcode;
	}

}
