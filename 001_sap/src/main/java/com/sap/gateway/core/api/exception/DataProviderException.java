package com.sap.gateway.core.api.exception;

import java.util.Locale;

import org.apache.olingo.odata2.api.commons.HttpStatusCodes;
import org.apache.olingo.odata2.api.exception.MessageReference;
import org.apache.olingo.odata2.api.exception.ODataApplicationException;

/**
 * Raised when no data provider implements a requested operation, answered with 501; the content of the
 * message reference names the operation.
 */
public class DataProviderException extends ODataApplicationException {
	private static final long            serialVersionUID = 1L;
	public static final MessageReference NOT_IMPLEMENTED  = MessageReference.create(DataProviderException.class, "NOT_IMPLEMENTED");

	public DataProviderException(MessageReference messageReference, Locale locale) {
		super(String.format(locale, "The operation %s is not implemented", messageReference.getContent().toArray()), locale,
				HttpStatusCodes.NOT_IMPLEMENTED, messageReference.getKey());
	}
}
