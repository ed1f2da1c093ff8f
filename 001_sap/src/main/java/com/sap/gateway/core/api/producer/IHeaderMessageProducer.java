package com.sap.gateway.core.api.producer;

import com.sap.gateway.core.api.message.MessageContainer;

import java.util.Locale;

import org.apache.olingo.odata2.api.exception.ODataException;

/**
 * Writes the messages of a response into the value of the sap-message header.
 */
public interface IHeaderMessageProducer {
	String getHeaderMessage(MessageContainer messageContainer, Locale locale) throws ODataException;
}
