package com.sap.gateway.ip.core.customdev.util;

import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.cxf.staxutils.StaxUtils;
import org.w3c.dom.Element;

/**
 * Model class to manage SOAP headers.
 */

public class SoapHeader {
	/**
	 * Neither constructor checks qname or element for null. Element is not checked against qname.
	 */
	private QName qname;
	private Element element;
	private boolean mustUnderstand;
	private String actor;

	/**
	 * Constructor
	 *
	 * @param qname
	 *            The QName of the SOAP header
	 * @param element
	 *            The Soap header element
	 * @param mustUnderstand
	 *            Flag for mustUnderstand
	 * @param actor
	 *            The role or actor of the target. Can be null
	 */
	public SoapHeader(QName qname, Element element, boolean mustUnderstand, String actor) {
		setElement(element);
		setQname(qname);
		this.mustUnderstand = mustUnderstand;
		this.actor = actor;
	}

	/**
	 * Constructor
	 *
	 * @param qname
	 *            The QName of the SOAP header
	 * @param xmlString
	 *            The string in xml for the valid xml document for the Soap
	 *            Header
	 * @param mustUnderstand
	 *            Flag for mustUnderstand
	 * @param actor
	 *            The role or actor of the target. Can be null
	 * @throws XMLStreamException
	 *             Thrown if the xml string cannot be parsed
	 */
	public SoapHeader(QName qname, String xmlString, boolean mustUnderstand, String actor) throws XMLStreamException {
		// xmlString must be one well-formed document, and its root element becomes the header. If
		// parsing fails, XMLStreamException propagates before any field is set.
		setElement(StaxUtils.read(new StringReader(xmlString)).getDocumentElement());
		setQname(qname);
		this.mustUnderstand = mustUnderstand;
		this.actor = actor;
	}

	public QName getQname() {
		return qname;
	}

	public void setQname(QName qname) {
		this.qname = qname;
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	public boolean isMustUnderstand() {
		return mustUnderstand;
	}

	/**
	 * The setters allow every field to change after construction, without validation.
	 */
	public void setMustUnderstand(boolean mustUnderstand) {
		this.mustUnderstand = mustUnderstand;
	}

	public String getActor() {
		return actor;
	}

	public void setActor(String actor) {
		this.actor = actor;
	}
}
