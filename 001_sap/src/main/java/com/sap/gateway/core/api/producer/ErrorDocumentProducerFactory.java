package com.sap.gateway.core.api.producer;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.exception.ODataException;

/**
 * Hands out the error document producer of a content type.
 */
public class ErrorDocumentProducerFactory {

	/**
	 * @return a producer writing error documents in the given content type (XML or JSON)
	 */
	public static IErrorDocumentProducer getErrorDocumentProducer(final String contentType) {
		return (outputStream, errorContext) -> {
			errorContext.setContentType(contentType);
			try {
				IOUtils.copy(EntityProvider.writeErrorDocument(errorContext).getEntityAsStream(), outputStream);
			} catch (IOException e) {
				throw new ODataException(e);
			}
		};
	}
}
