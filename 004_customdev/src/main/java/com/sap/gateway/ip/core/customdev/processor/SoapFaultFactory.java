package com.sap.gateway.ip.core.customdev.processor;

import java.io.StringReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import org.apache.cxf.binding.soap.Soap11;
import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.binding.soap.SoapVersion;
import org.apache.cxf.binding.soap.SoapVersionFactory;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.staxutils.StaxUtils;
import org.w3c.dom.Element;

/**
 * Factory to create SOAP Faults in a simple way.
 */

public class SoapFaultFactory {

	/**
	 * Only static factory methods are offered, so no instances are created.
	 */
	private SoapFaultFactory() {

	}

	public static final String SOAP11_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String SOAP12_NAMESPACE = "http://www.w3.org/2003/05/soap-envelope";

	/**
	 * Factory for more complex Soap Faults.
	 *
	 * @param sfp
	 *            The parameters for the Soap Fault
	 * @throws SoapFault
	 *             Thrown exception holds the SOAP Fault
	 * @throws UnknownSoapVersionException
	 *             Internal exception. Thrown if not SOAP 1.1 or SOAP 1.2
	 *             version is used
	 * @throws UnknownFaultCodeException
	 *             Internal exception. Thrown if SOAP 1.2 Fault Code is not in
	 *             the list of the SOAP specification 1.2
	 */
	public static void throwSoapFault(SoapFaultParam sfp) throws UnknownSoapVersionException, UnknownFaultCodeException {

		Logger logger = Logger.getLogger(SoapFaultFactory.class.getName());

		Fault fault = new Fault(sfp.getFaultstring(), logger);

		// A namespace that matches no SOAP version yields null, which becomes
		// UnknownSoapVersionException before any fault is thrown.
		SoapVersion soapVersion = SoapVersionFactory.getInstance().getSoapVersion(sfp.getVersionNamespace());

		if (soapVersion == null)
			throw new UnknownSoapVersionException(sfp.getVersionNamespace());

		SoapFault soapFault = SoapFault.createFault(fault, soapVersion);

		// The fault code is checked only under SOAP 1.2. There it must equal one of the five
		// standard codes, and only then are subcodes attached. Under SOAP 1.1 any code passes and
		// subcodes are ignored.
		if (soapVersion.getNamespace().equals(SOAP12_NAMESPACE)) {
			if (sfp.getFaultcode().equals(soapVersion.getReceiver()) || sfp.getFaultcode().equals(soapVersion.getSender())
					|| sfp.getFaultcode().equals(soapVersion.getMustUnderstand()) || sfp.getFaultcode().equals(soapVersion.getDateEncodingUnknown())
					|| sfp.getFaultcode().equals(soapVersion.getVersionMismatch())) {
				soapFault.setSubCodes(sfp.getSubcodes());
			} else {
				throw new UnknownFaultCodeException(sfp.getFaultcode());
			}
		}

		// The code is set only after the SOAP 1.2 check, so a rejected code is never written into
		// the fault.
		soapFault.setFaultCode(sfp.getFaultcode());
		soapFault.setRole(sfp.getFaultactor());
		soapFault.setDetail(sfp.getDetail());

		// Every path of this method throws; it never returns normally.
		throw soapFault;
	}

	/**
	 * Factory for simple Soap Faults.
	 *
	 * SOAP Version is SOAP 1.1.
	 *
	 * @param faultstring
	 *            SOAP 1.1 <faultstring>
	 * @param detail
	 *            SOAP 1.1 <detail>
	 * @param namespaces
	 *            List of namespaces that are included in detail Element. Can be
	 *            null.
	 * @throws SoapFault
	 *             Thrown exception holds the SOAP Fault
	 */
	public static void throwSoapFault(String faultstring, Element detail, Map<String, String> namespaces) {
		// A null map is replaced by an empty one, so setNamespaces never receives null.
		if (namespaces == null) {
			namespaces = new HashMap<String, String>();
		}

		Logger logger = Logger.getLogger(SoapFaultFactory.class.getName());

		Fault fault = new Fault(faultstring, logger);

		// The version is always SOAP 1.1. No fault code or role is set here.
		SoapVersion soapVersion = Soap11.getInstance();

		SoapFault soapFault = SoapFault.createFault(fault, soapVersion);

		soapFault.setDetail(detail);
		soapFault.setNamespaces(namespaces);

		throw soapFault;
	}

	public static void throwXiSoapFault(XiSoapFaultParam sfp) throws XMLStreamException {
		SoapVersion soapVersion = Soap11.getInstance();
		Logger logger = Logger.getLogger(SoapFaultFactory.class.getName());
		Fault fault = new Fault(sfp.getFaultstring(), logger);
		SoapFault soapFault = SoapFault.createFault(fault, soapVersion);
		soapFault.setFaultCode(sfp.getFaultcode());
		soapFault.setRole(sfp.getFaultactor());

		// The wrapper <a> gives the parse a single root. The detail is this <a> element, with
		// SAP:Error as its child. {0} to {5} are filled in order: P1, P2, P3, P4, AdditionalText,
		// Stack.
		String detailString = "<a><SAP:Error soap:mustUnderstand=\"1\" xmlns:SAP=\"http://sap.com/xi/XI/Message/30\" "
				+ "xmlns:soap=\"" + SOAP11_NAMESPACE + "\">" + "<SAP:Category>XIServer</SAP:Category>"
				+ "<SAP:Code area=\"INTERNAL\">MESSAGE</SAP:Code>" + "<SAP:P1>{0}</SAP:P1>" + "<SAP:P2>{1}</SAP:P2>"
				+ "<SAP:P3>{2}</SAP:P3>" + "<SAP:P4>{3}</SAP:P4>" + "<SAP:AdditionalText>{4}</SAP:AdditionalText>" + "<SAP:Stack>{5}</SAP:Stack>" + "</SAP:Error></a>";

		// Values are escaped before formatting so they stay element text. Without this, "a<b"
		// would break the parse with XMLStreamException; escaped, it becomes "a&lt;b". A null
		// value is formatted by MessageFormat as the text "null".
		Element detail = StaxUtils
				.read(new StringReader(MessageFormat.format(detailString, escapeXml(sfp.getSapP1()), escapeXml(sfp.getSapP2()), escapeXml(sfp.getSapP3()),
						escapeXml(sfp.getSapP4()), escapeXml(sfp.getSapAdditionalText()), escapeXml(sfp.getSapStack()))))
				.getDocumentElement();

		soapFault.setDetail(detail);
		throw soapFault;
	}

	/**
	 * Escapes markup characters so the value is inserted as element text.
	 */
	private static String escapeXml(String value) {
		// Null is passed through unchanged; MessageFormat then writes "null".
		if (value == null) {
			return null;
		}
		// "&" must be replaced first. Otherwise the "&" in "&lt;" would be escaped again to
		// "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
