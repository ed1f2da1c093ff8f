package com.sap.gateway.core.api.producer;

import java.io.OutputStream;

import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.api.processor.ODataErrorContext;

/**
 * Writes the OData error document of an error.
 */
public interface IErrorDocumentProducer {
	void writeErrorDocument(OutputStream outputStream, ODataErrorContext errorContext) throws ODataException;
}
