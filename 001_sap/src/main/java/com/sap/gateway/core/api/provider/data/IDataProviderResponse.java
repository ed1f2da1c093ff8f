package com.sap.gateway.core.api.provider.data;

import com.sap.gateway.core.api.message.MessageContainer;

import java.util.List;
import java.util.Map;

import org.apache.olingo.odata2.api.commons.HttpStatusCodes;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmProperty;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.api.processor.ODataResponse;

/**
 * The result of a data provider operation.
 */
public interface IDataProviderResponse {
	/**
	 * @return the properties of the entity read or written
	 */
	Map<String, Object> getResultEntity();

	/**
	 * @return the entities of a set
	 */
	List<Map<String, Object>> getResultEntities();

	/**
	 * @param propertyPath the path of the property in the result entity, null for a function import
	 * @return the result property if one is set, else the value at the property path of the result entity
	 */
	Object getResultProperty(List<EdmProperty> propertyPath) throws EdmException;

	/**
	 * @return the media resource of an entity
	 */
	byte[] getResultEntityMediaValue();

	/**
	 * @return the MIME type of the media resource
	 */
	String getResultEntityMediaType();

	/**
	 * @return the HTTP status the provider answers, e.g. NOT_MODIFIED
	 */
	HttpStatusCodes getStatusCode();

	/**
	 * @return a complete response that is returned as it is
	 */
	ODataResponse getOdataResponse();

	/**
	 * @return the number of entities of a count request
	 */
	String getCount();

	/**
	 * @return the inline count of a set
	 */
	Integer getInlineCount();

	/**
	 * @return the skip token of the next page
	 */
	String getSkipToken();

	/**
	 * @return the destinations that could not deliver their part of the data
	 */
	List<String> getFaultSkipToken();

	/**
	 * @return the delta token of a delta-enabled set
	 */
	String getDeltaToken();

	/**
	 * @return the entities deleted since the delta token of the request
	 */
	List<Map<String, Object>> getDeletedEntities();

	/**
	 * @return whether the inline data of a deep insert is initial
	 */
	List<Boolean> getInlineInfo();

	/**
	 * @return additional response headers
	 */
	Map<String, String> getHeaders();

	/**
	 * @return the messages sent in the sap-message header
	 */
	MessageContainer getMessageContainer();

	/**
	 * @return "-" lets the client cache the result for max-age seconds
	 */
	String getCacheOnClient();

	/**
	 * @return seconds a client may cache the result
	 */
	int getMaxAge();

	/**
	 * @return the exception the operation ended with
	 */
	ODataException getException();
}
