package com.sap.gateway.core.api.exception;

import java.util.Locale;

import org.apache.olingo.odata2.api.exception.MessageReference;
import org.apache.olingo.odata2.api.exception.ODataMessageException;

/**
 * Raised when no data provider implements a requested operation; the content of the message
 * reference names the operation.
 */
public class DataProviderException extends ODataMessageException {
	private static final long            serialVersionUID = 1L;
	public static final MessageReference NOT_IMPLEMENTED  = createMessageReference(DataProviderException.class, "NOT_IMPLEMENTED");
	private final Locale                 locale;

	public DataProviderException(MessageReference messageReference, Locale locale) {
		super(messageReference);
		this.locale = locale;
	}

	@Override
	public String getMessage() {
		return String.format(locale, "The operation %s is not implemented", getMessageReference().getContent().toArray());
	}
}
