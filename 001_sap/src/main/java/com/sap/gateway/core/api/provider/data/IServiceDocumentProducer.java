package com.sap.gateway.core.api.provider.data;

import java.io.IOException;

import org.apache.olingo.odata2.api.exception.ODataException;

/**
 * Writes a service's own service document to the writer the data provider got it with.
 */
public interface IServiceDocumentProducer {
	void writeServiceDocument() throws ODataException, IOException;

	/**
	 * @return the content type header of the written document
	 */
	String getContentHeader();

	String getDataServiceVersion();

	/**
	 * @return a content type that replaces the content header, or null
	 */
	String getResponseContentType();
}
