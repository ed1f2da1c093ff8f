/*
 * Declares the message contract: a body, a header map, a property map, attachments and SOAP
 * headers. Attachments are exposed two ways, as a plain map of DataHandlers and as wrapper objects
 * keyed by name. Each wrapper method has a deprecated twin that takes Camel's Attachment type
 * instead, in line with AttachmentWrapper being the type for the non-deprecated methods.
 */
package com.sap.gateway.ip.core.customdev.util;

import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.camel.Attachment;

public interface Message {

	<T> T getBody(java.lang.Class<T> type);

	Object getBody();

	void setBody(Object newBody);

	/***** ATTACHMENTS *****/
	public Map<String, DataHandler> getAttachments();

	public void setAttachments(Map<String, DataHandler> attachments);

	/***** HEADERS *****/
	public Map<String, Object> getHeaders();

	/**
	 * Returns the named header as type T; how a value of another type is converted or rejected is
	 * up to the implementing class.
	 */
	public <T> T getHeader(java.lang.String name, java.lang.Class<T> type);

	public void setHeaders(Map<String, Object> headers);

	public void setHeader(String name, Object value);

	/***** PROPERTIES *****/
	public Map<String, Object> getProperties();

	public void setProperties(Map<String, Object> properties);

	public void setProperty(String name, Object value);

	public Object getProperty(String name);

	/***** HELPER FUNCTIONS *****/

	long getBodySize();

	long getAttachmentsSize();

	/**
	 * Attachment-header helpers take the attachment name together with the wrapper;
	 * AttachmentWrapper sends header calls to its proxy, so header changes land in that proxy
	 * object.
	 */
	void addAttachmentHeader(String attachmentName, String key, AttachmentWrapper aw);

	void setAttachmentHeader(String attachmentName, String key, AttachmentWrapper aw);

	String getAttachmentHeader(String attachmentName, AttachmentWrapper aw);

	void removeAttachmentHeader(String attachmentName, AttachmentWrapper aw);

	Map<String, AttachmentWrapper> getAttachmentWrapperObjects();

	void setAttachmentWrapperObjects(Map<String, AttachmentWrapper> attachmentWrapperObjects);

	void addAttachmentObject(String id, AttachmentWrapper aw);

	/**
	 * Deprecated overloads mirror the wrapper methods above but take Camel's Attachment interface
	 * rather than AttachmentWrapper.
	 */
	@Deprecated
	void addAttachmentHeader(String attachmentName, String key, Attachment a);

	@Deprecated
	void setAttachmentHeader(String attachmentName, String key, Attachment a);

	@Deprecated
	String getAttachmentHeader(String attachmentName, Attachment a);

	@Deprecated
	void removeAttachmentHeader(String attachmentName, Attachment a);

	@Deprecated
	Map<String, Attachment> getAttachmentObjects();

	@Deprecated
	void setAttachmentObjects(Map<String, Attachment> attachmentObjects);

	@Deprecated
	void addAttachmentObject(String id, Attachment a);

	/**
	 * @return the soapHeaders
	 */
	List<com.sap.gateway.ip.core.customdev.util.SoapHeader> getSoapHeaders();

	/**
	 * @param soapHeaders the soapHeaders to set
	 */
	void setSoapHeaders(List<com.sap.gateway.ip.core.customdev.util.SoapHeader> soapHeaders);

	/**
	 * Clear all SOAP headers
	 */
	void clearSoapHeaders();
}
