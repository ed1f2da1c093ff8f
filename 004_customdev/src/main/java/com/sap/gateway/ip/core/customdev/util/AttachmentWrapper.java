package com.sap.gateway.ip.core.customdev.util;

import java.util.Collection;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import org.apache.camel.attachment.DefaultAttachment;

/**
 * This extends Camel's DefaultAttachment. Every override here only delegates to super, so
 * behaviour, including null handling and header case, is Camel's. It is the attachment type used
 * by the non-deprecated attachment methods of Message.
 */
public class AttachmentWrapper extends DefaultAttachment {

	/**
	 * The attachment content comes from either a DataHandler or a DataSource.
	 */
	public AttachmentWrapper(DataHandler dh) {
		super(dh);
	}

	public AttachmentWrapper(DataSource ds) {
		super(ds);
	}

	@Override
	public DataHandler getDataHandler() {
		return super.getDataHandler();
	}

	/**
	 *
	 * @param name the header name
	 * @return its value, or null if not found
	 */
	@Override
	public String getHeader(String name) {
		return super.getHeader(name);
	}

	/**
	 * Return the header as a list of strings
	 *
	 * @param name the header name
	 * @return list of value for the given header name
	 */
	@Override
	public List<String> getHeaderAsList(String name) {
		return super.getHeaderAsList(name);
	}

	/**
	 * Add the header to the header list.
	 *
	 *
	 * @param headerName the header name
	 * @param headerValue the header value
	 */
	@Override
	public void addHeader(String headerName, String headerValue) {
		super.addHeader(headerName, headerValue);
	}

	/**
	 * set the given header to the header list.
	 *
	 *
	 * @param headerName  the header name
	 * @param headerValue the header value
	 */
	@Override
	public void setHeader(String headerName, String headerValue) {
		super.setHeader(headerName, headerValue);
	}

	/**
	 * Remove the given header from header list
	 *
	 * @param headerName the header name
	 */
	@Override
	public void removeHeader(String headerName) {
		super.removeHeader(headerName);
	}

	/**
	 * Returns an unmodifiable collection of all the header names in the attachment.
	 *
	 * @return an unmodifiable collection of all the header names.
	 */
	@Override
	public Collection<String> getHeaderNames() {
		return super.getHeaderNames();
	}
}
