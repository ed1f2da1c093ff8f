/*
 * Mutable holder of everything one data provider call can return: entity data, a property value,
 * media, status, counts, paging and delta tokens, headers, messages, caching hints and an
 * exception. Fields stay null, or 0 for maxAge, until their setter runs, and getters return the
 * stored references as they are. Only getResultProperty computes anything: it falls back from a
 * set property value to a walk through the result entity.
 */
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
 * A data provider response that the provider fills through its setters.
 */
public class BaseDataProviderResponse implements IDataProviderResponse {
	/**
	 * Property names to values of a single entity; also the root of the walk in getResultProperty.
	 */
	private Map<String, Object> resultEntity;
	/**
	 * One such map per entity of a set.
	 */
	private List<Map<String, Object>> resultEntities;
	private Object resultProperty;
	private byte[] resultEntityMediaValue;
	private String resultEntityMediaType;
	private HttpStatusCodes statusCode;
	private ODataResponse odataResponse;
	/**
	 * The count is kept as text, the inline count as a number.
	 */
	private String count;
	private Integer inlineCount;
	private String skipToken;
	private List<String> faultSkipToken;
	private String deltaToken;
	private List<Map<String, Object>> deletedEntities;
	private List<Boolean> inlineInfo;
	private Map<String, String> headers;
	private MessageContainer messageContainer;
	private String cacheOnClient;
	/**
	 * A primitive, so an unset max age reads 0, not null.
	 */
	private int maxAge;
	/**
	 * Held rather than thrown, so a response can carry a failure in place of data.
	 */
	private ODataException exception;

	@Override
	public Map<String, Object> getResultEntity() {
		return resultEntity;
	}

	public void setResultEntity(Map<String, Object> resultEntity) {
		this.resultEntity = resultEntity;
	}

	@Override
	public List<Map<String, Object>> getResultEntities() {
		return resultEntities;
	}

	public void setResultEntities(List<Map<String, Object>> resultEntities) {
		this.resultEntities = resultEntities;
	}

	@Override
	public Object getResultProperty(List<EdmProperty> propertyPath) throws EdmException {
		// A set value wins over the walk; with no path the result is that field, which is null
		// when unset.
		if (resultProperty != null || propertyPath == null) {
			return resultProperty;
		}
		Object value = resultEntity;
		// Each step reads the property name from the current map: path [Address, City] gives
		// resultEntity.get("Address").get("City"). A missing key or a non-map value makes the step
		// null, and it stays null because null is no Map; an empty path returns resultEntity
		// itself.
		for (EdmProperty property : propertyPath) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(property.getName()) : null;
		}
		return value;
	}

	/**
	 * Setting null turns the walk through resultEntity back on.
	 */
	public void setResultProperty(Object resultProperty) {
		this.resultProperty = resultProperty;
	}

	@Override
	public byte[] getResultEntityMediaValue() {
		return resultEntityMediaValue;
	}

	public void setResultEntityMediaValue(byte[] resultEntityMediaValue) {
		this.resultEntityMediaValue = resultEntityMediaValue;
	}

	@Override
	public String getResultEntityMediaType() {
		return resultEntityMediaType;
	}

	public void setResultEntityMediaType(String resultEntityMediaType) {
		this.resultEntityMediaType = resultEntityMediaType;
	}

	@Override
	public HttpStatusCodes getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(HttpStatusCodes statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	public ODataResponse getOdataResponse() {
		return odataResponse;
	}

	public void setOdataResponse(ODataResponse odataResponse) {
		this.odataResponse = odataResponse;
	}

	@Override
	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	@Override
	public Integer getInlineCount() {
		return inlineCount;
	}

	public void setInlineCount(Integer inlineCount) {
		this.inlineCount = inlineCount;
	}

	@Override
	public String getSkipToken() {
		return skipToken;
	}

	public void setSkipToken(String skipToken) {
		this.skipToken = skipToken;
	}

	@Override
	public List<String> getFaultSkipToken() {
		return faultSkipToken;
	}

	public void setFaultSkipToken(List<String> faultSkipToken) {
		this.faultSkipToken = faultSkipToken;
	}

	@Override
	public String getDeltaToken() {
		return deltaToken;
	}

	public void setDeltaToken(String deltaToken) {
		this.deltaToken = deltaToken;
	}

	@Override
	public List<Map<String, Object>> getDeletedEntities() {
		return deletedEntities;
	}

	public void setDeletedEntities(List<Map<String, Object>> deletedEntities) {
		this.deletedEntities = deletedEntities;
	}

	@Override
	public List<Boolean> getInlineInfo() {
		return inlineInfo;
	}

	public void setInlineInfo(List<Boolean> inlineInfo) {
		this.inlineInfo = inlineInfo;
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	@Override
	public MessageContainer getMessageContainer() {
		return messageContainer;
	}

	public void setMessageContainer(MessageContainer messageContainer) {
		this.messageContainer = messageContainer;
	}

	@Override
	public String getCacheOnClient() {
		return cacheOnClient;
	}

	public void setCacheOnClient(String cacheOnClient) {
		this.cacheOnClient = cacheOnClient;
	}

	@Override
	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	@Override
	public ODataException getException() {
		return exception;
	}

	public void setException(ODataException exception) {
		this.exception = exception;
	}
}
