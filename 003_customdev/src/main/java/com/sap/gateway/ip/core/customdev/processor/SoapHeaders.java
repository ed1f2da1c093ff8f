/*
 * Converts between CXF SoapHeader objects and the customdev SoapHeader type for scripts. The
 * constructor keeps references to two header lists owned by the caller. getSoapHeaders reads only
 * the first list. setSoapHeaders builds new CXF headers without touching either list, and
 * clearSoapHeaders empties both in place.
 */
package com.sap.gateway.ip.core.customdev.processor;

import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.binding.soap.SoapHeader;
import org.apache.cxf.headers.Header;
import org.w3c.dom.Element;

/**
 * Generic class for handling CXF SOAP headers for Groovy script execution
 */
public class SoapHeaders {

	private List<SoapHeader> readSapSoapHeaderProp;
	private List<SoapHeader> readCxfSoapHeaderHeader;
	public SoapHeaders(List<SoapHeader> readSapSoapHeaderProp, List<SoapHeader> readCxfSoapHeaderHeader) {
		this.readCxfSoapHeaderHeader = readCxfSoapHeaderHeader;
		this.readSapSoapHeaderProp = readSapSoapHeaderProp;
	}

	/**
	 * Returns a new list, which is empty when the first list is null; a header whose object is not
	 * a DOM Element makes the cast throw.
	 */
	public List<com.sap.gateway.ip.core.customdev.util.SoapHeader> getSoapHeaders(){
		List<com.sap.gateway.ip.core.customdev.util.SoapHeader> headers = new ArrayList<com.sap.gateway.ip.core.customdev.util.SoapHeader>();
		if(readSapSoapHeaderProp != null){
			for(SoapHeader cxfHeader: readSapSoapHeaderProp){
				com.sap.gateway.ip.core.customdev.util.SoapHeader newHeader = 
				new com.sap.gateway.ip.core.customdev.util.SoapHeader(cxfHeader.getName(),
							(Element)cxfHeader.getObject(), cxfHeader.isMustUnderstand(),
							cxfHeader.getActor());
				headers.add(newHeader);
			}
		}
		return headers;
	}

	/**
	 * Null input gives null and an empty list gives an empty list; every header built gets the
	 * same direction.
	 */
	public List<SoapHeader> setSoapHeaders(List<com.sap.gateway.ip.core.customdev.util.SoapHeader> headers, Header.Direction direction){
		if(headers != null){
			List<SoapHeader> cxfSoapHeaders = new ArrayList<SoapHeader>();
			for (com.sap.gateway.ip.core.customdev.util.SoapHeader header: headers){
			    SoapHeader cxfHeader = new SoapHeader(header.getQname(), header.getElement());
				cxfHeader.setDirection(direction);
				cxfHeader.setMustUnderstand(header.isMustUnderstand());
				cxfHeader.setActor(header.getActor());
				cxfSoapHeaders.add(cxfHeader);
			}
			return cxfSoapHeaders;
		}
		return null;
	}

	public void clearSoapHeaders(){
		// Clearing in place also empties the caller's lists, because the constructor stored them
		// without copying.
		if (readCxfSoapHeaderHeader != null){
			readCxfSoapHeaderHeader.clear();
		}
		if (readSapSoapHeaderProp != null){
			readSapSoapHeaderProp.clear();
		}
	}
}
