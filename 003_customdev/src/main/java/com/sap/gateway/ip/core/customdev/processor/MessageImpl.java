/*
 * Holds a script's working copy of a message on top of a Camel exchange. Body, headers, properties
 * and attachments are whatever the setters last stored. The exchange is used only for type
 * conversion and, in the constructor, for reading the inbound CXF SOAP header list. The maps stay
 * null until their setters run, and the single-entry helpers use them directly. Both
 * addAttachmentObject methods also enter the attachment's DataHandler into the DataHandler map.
 */
package com.sap.gateway.ip.core.customdev.processor;

import com.sap.gateway.ip.core.customdev.util.AttachmentWrapper;
import com.sap.gateway.ip.core.customdev.util.Message;
import com.sap.gateway.ip.core.customdev.util.SoapHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.camel.Attachment;
import org.apache.camel.Exchange;
import org.apache.cxf.headers.Header;

/**
 * The script's view of a message: body, headers, properties, attachments and SOAP headers. It keeps
 * what its setters receive; the processor writes that back to the exchange.
 */
public class MessageImpl implements Message {

	private final Exchange exchange;
	private final SoapHeaders soapHeaders;
	/**
	 * Null until setBody; never filled from the exchange here.
	 */
	private Object body;
	/**
	 * Must be set through setHeaders before setHeader, getHeader or setSoapHeaders are called, as
	 * they use it directly.
	 */
	private Map<String, Object> headers;
	private Map<String, Object> properties;
	/**
	 * The DataHandler map; both addAttachmentObject methods write into it, so it must be set
	 * before either runs.
	 */
	private Map<String, DataHandler> attachments;
	private Map<String, Attachment> attachmentObjects;
	private Map<String, AttachmentWrapper> attachmentWrapperObjects;

	@SuppressWarnings("unchecked")
	public MessageImpl(Exchange exchange) {
		this.exchange = exchange;
		// the SOAP headers that a CXF endpoint put into the message
		List<org.apache.cxf.binding.soap.SoapHeader> cxfHeaders = exchange.getIn().getHeader(Header.HEADER_LIST, List.class);
		soapHeaders = new SoapHeaders(cxfHeaders, cxfHeaders);
	}

	@Override
	public <T> T getBody(Class<T> type) {
		// Converts the stored body, not the exchange's, with Camel's type converter.
		return exchange.getContext().getTypeConverter().convertTo(type, exchange, body);
	}

	@Override
	public Object getBody() {
		return body;
	}

	@Override
	public void setBody(Object newBody) {
		body = newBody;
	}

	@Override
	public Map<String, DataHandler> getAttachments() {
		return attachments;
	}

	@Override
	public void setAttachments(Map<String, DataHandler> attachments) {
		this.attachments = attachments;
	}

	@Override
	public Map<String, Object> getHeaders() {
		return headers;
	}

	@Override
	public <T> T getHeader(String name, Class<T> type) {
		// Converts the stored value; an absent name passes null to the converter.
		return exchange.getContext().getTypeConverter().convertTo(type, exchange, headers.get(name));
	}

	@Override
	public void setHeaders(Map<String, Object> headers) {
		this.headers = headers;
	}

	@Override
	public void setHeader(String name, Object value) {
		headers.put(name, value);
	}

	@Override
	public Map<String, Object> getProperties() {
		return properties;
	}

	@Override
	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	@Override
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	@Override
	public Object getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public long getBodySize() {
		byte[] bytes = getBody(byte[].class);
		// A body that converts to null counts as 0 bytes.
		return bytes == null ? 0 : bytes.length;
	}

	@Override
	public long getAttachmentsSize() {
		long size = 0;
		// Each attachment's stream is read to its end and discarded just to count bytes, so every
		// call costs a full read; attachments of 100 and 50 bytes give 150.
		for (DataHandler dataHandler : attachments.values()) {
			try (InputStream in = dataHandler.getInputStream()) {
				size += in.transferTo(OutputStream.nullOutputStream());
			} catch (IOException e) {
				// Wrapped because the method declares no checked exception; one unreadable
				// attachment aborts the whole count.
				throw new UncheckedIOException(e);
			}
		}
		return size;
	}

	/**
	 * The attachment-header methods take the header name first, then its value where there is one,
	 * then the attachment.
	 */
	@Override
	public void addAttachmentHeader(String attachmentName, String key, AttachmentWrapper aw) {
		aw.addHeader(attachmentName, key);
	}

	@Override
	public void setAttachmentHeader(String attachmentName, String key, AttachmentWrapper aw) {
		aw.setHeader(attachmentName, key);
	}

	@Override
	public String getAttachmentHeader(String attachmentName, AttachmentWrapper aw) {
		return aw.getHeader(attachmentName);
	}

	@Override
	public void removeAttachmentHeader(String attachmentName, AttachmentWrapper aw) {
		aw.removeHeader(attachmentName);
	}

	@Override
	public Map<String, AttachmentWrapper> getAttachmentWrapperObjects() {
		return attachmentWrapperObjects;
	}

	@Override
	public void setAttachmentWrapperObjects(Map<String, AttachmentWrapper> attachmentWrapperObjects) {
		this.attachmentWrapperObjects = attachmentWrapperObjects;
	}

	/**
	 * Also enters the content under the id in the DataHandler map, the attachments written back.
	 */
	@Override
	public void addAttachmentObject(String id, AttachmentWrapper aw) {
		// A later call with the same id replaces both map entries.
		attachmentWrapperObjects.put(id, aw);
		attachments.put(id, aw.getDataHandler());
	}

	@Override
	public void addAttachmentHeader(String attachmentName, String key, Attachment a) {
		a.addHeader(attachmentName, key);
	}

	@Override
	public void setAttachmentHeader(String attachmentName, String key, Attachment a) {
		a.setHeader(attachmentName, key);
	}

	@Override
	public String getAttachmentHeader(String attachmentName, Attachment a) {
		return a.getHeader(attachmentName);
	}

	@Override
	public void removeAttachmentHeader(String attachmentName, Attachment a) {
		a.removeHeader(attachmentName);
	}

	@Override
	public Map<String, Attachment> getAttachmentObjects() {
		return attachmentObjects;
	}

	@Override
	public void setAttachmentObjects(Map<String, Attachment> attachmentObjects) {
		this.attachmentObjects = attachmentObjects;
	}

	@Override
	public void addAttachmentObject(String id, Attachment a) {
		// The Camel attachment goes into its own map, and its DataHandler goes under the same id
		// in the attachments map, replacing any earlier entry for that id.
		attachmentObjects.put(id, a);
		attachments.put(id, a.getDataHandler());
	}

	@Override
	public List<SoapHeader> getSoapHeaders() {
		return soapHeaders.getSoapHeaders();
	}

	/**
	 * The headers go to the CXF header list of the message, as outbound headers.
	 */
	@Override
	public void setSoapHeaders(List<SoapHeader> soapHeaders) {
		// The list returned by the wrapper is stored in the script's header map under the CXF
		// header-list key, so this needs the header map to be set.
		headers.put(Header.HEADER_LIST, this.soapHeaders.setSoapHeaders(soapHeaders, Header.Direction.DIRECTION_OUT));
	}

	@Override
	public void clearSoapHeaders() {
		// Only the wrapper is cleared; a header-list entry that setSoapHeaders put into the header
		// map stays.
		soapHeaders.clearSoapHeaders();
	}
}
