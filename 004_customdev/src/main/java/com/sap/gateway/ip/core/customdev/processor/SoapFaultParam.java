package com.sap.gateway.ip.core.customdev.processor;

import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Parameters for the creation of a SOAP 1.1 or SOAP 1.2 Soap Fault.
 */
public class SoapFaultParam {
	/**
	 * All fields start as null. throwSoapFault checks only the version namespace and, under SOAP
	 * 1.2, the fault code.
	 */
	private String versionNamespace;
	private QName faultcode;
	private List<QName> subcodes;
	private String faultstring;
	private String faultactor;
	private Element detail;

	/**
	 * SoapFaultFactory.SOAP11_NAMESPACE or SoapFaultFactory.SOAP12_NAMESPACE
	 */
	public String getVersionNamespace() {
		return versionNamespace;
	}

	public void setVersionNamespace(String versionNamespace) {
		this.versionNamespace = versionNamespace;
	}

	public QName getFaultcode() {
		return faultcode;
	}

	public void setFaultcode(QName faultcode) {
		this.faultcode = faultcode;
	}

	/**
	 * SOAP 1.2 subcodes; ignored under SOAP 1.1
	 */
	public List<QName> getSubcodes() {
		return subcodes;
	}

	public void setSubcodes(List<QName> subcodes) {
		this.subcodes = subcodes;
	}

	public String getFaultstring() {
		return faultstring;
	}

	public void setFaultstring(String faultstring) {
		this.faultstring = faultstring;
	}

	public String getFaultactor() {
		return faultactor;
	}

	public void setFaultactor(String faultactor) {
		this.faultactor = faultactor;
	}

	public Element getDetail() {
		return detail;
	}

	public void setDetail(Element detail) {
		this.detail = detail;
	}
}
