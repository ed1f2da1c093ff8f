package com.sap.gateway.ip.core.customdev.util;

import java.util.Collection;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import org.apache.camel.attachment.DefaultAttachment;

/**
 * This extends Camel's DefaultAttachment. The content is its own; the headers are those of its
 * proxy, the attachment object that the processor writes back, so behaviour, including null
 * handling and header case, is Camel's. It is the attachment type used by the non-deprecated
 * attachment methods of Message.
 */
public class AttachmentWrapper extends DefaultAttachment {

	private org.apache.camel.impl.DefaultAttachment proxy;

	/**
	 * The attachment content comes from either a DataHandler or a DataSource.
	 */
	public AttachmentWrapper(DataHandler dh) {
		super(dh);
		proxy = new org.apache.camel.impl.DefaultAttachment(dh);
	}

	public AttachmentWrapper(DataSource ds) {
		super(ds);
		proxy = new org.apache.camel.impl.DefaultAttachment(getDataHandler());
	}

	public void __setProxy(org.apache.camel.impl.DefaultAttachment proxy) {
		this.proxy = proxy;
	}

	public org.apache.camel.impl.DefaultAttachment __getProxy() {
		return proxy;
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
		return proxy.getHeader(name);
	}

	/**
	 * Return the header as a list of strings
	 *
	 * @param name the header name
	 * @return list of value for the given header name
	 */
	@Override
	public List<String> getHeaderAsList(String name) {
		return proxy.getHeaderAsList(name);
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
		proxy.addHeader(headerName, headerValue);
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
		proxy.setHeader(headerName, headerValue);
	}

	/**
	 * Remove the given header from header list
	 *
	 * @param headerName the header name
	 */
	@Override
	public void removeHeader(String headerName) {
		proxy.removeHeader(headerName);
	}

	/**
	 * Returns an unmodifiable collection of all the header names in the attachment.
	 *
	 * @return an unmodifiable collection of all the header names.
	 */
	@Override
	public Collection<String> getHeaderNames() {
		return proxy.getHeaderNames();
	}
}
