package com.sap.gateway.core.api.exception;

import org.apache.olingo.odata2.api.commons.HttpStatusCodes;
import org.apache.olingo.odata2.api.exception.ODataMessageException;

/**
 * Wraps a failure of a request together with the transaction and the service it occurred in.
 */
public class IGWException extends Exception {
	private static final long serialVersionUID = 1L;
	private String            transactionID;
	private String            serviceName;
	private String            serviceNamespace;
	private String            serviceVersion;
	private HttpStatusCodes   httpStatusCode   = HttpStatusCodes.INTERNAL_SERVER_ERROR;

	public IGWException(Throwable cause) {
		super(cause);
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setServiceNamespace(String serviceNamespace) {
		this.serviceNamespace = serviceNamespace;
	}

	public void setServiceVersion(String serviceVersion) {
		this.serviceVersion = serviceVersion;
	}

	public HttpStatusCodes getHttpStatusCode() {
		return httpStatusCode;
	}

	public void setHttpStatusCode(HttpStatusCodes httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	/**
	 * @return the message key of an OData message exception as cause, else the name of the HTTP status
	 */
	public String getErrorCode() {
		return getCause() instanceof ODataMessageException
				? ((ODataMessageException) getCause()).getMessageReference().getKey() : httpStatusCode.name();
	}
}
