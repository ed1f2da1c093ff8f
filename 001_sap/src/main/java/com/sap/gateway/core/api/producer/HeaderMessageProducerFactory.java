/*
 * Chooses between two lambda producers by content type. Both read the container's message list,
 * ignore the locale and return the header value as a string, built with Gson as JSON or with StAX
 * as XML.
 */
package com.sap.gateway.core.api.producer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sap.gateway.core.api.message.Message;

import java.io.StringWriter;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.olingo.odata2.api.exception.ODataException;

/**
 * Hands out the sap-message header producer of a content type: the first message is the
 * notification, the others are its details; JSON for JSON content types, XML for the others.
 */
public class HeaderMessageProducerFactory {

	public static IHeaderMessageProducer getHeaderMessageProducer(String contentType) {
		// The check is case-sensitive and null-safe: "application/json" gets JSON, while null or
		// "APPLICATION/JSON" gets XML.
		if (contentType != null && contentType.contains("json")) {
			return (messageContainer, locale) -> {
				List<Message> messages = messageContainer.getMessageList();
				JsonObject notification = new JsonObject();
				// An empty message list makes get(0) throw IndexOutOfBoundsException, so at least
				// one message is required, in the XML branch as well.
				notification.addProperty("message", messages.get(0).getMessageText());
				JsonArray details = new JsonArray();
				// For a single message subList(1, 1) is empty, and details becomes [].
				for (Message message : messages.subList(1, messages.size())) {
					JsonObject detail = new JsonObject();
					detail.addProperty("message", message.getMessageText());
					details.add(detail);
				}
				notification.add("details", details);
				return notification.toString();
			};
		}
		return (messageContainer, locale) -> {
			List<Message> messages = messageContainer.getMessageList();
			StringWriter header = new StringWriter();
			try {
				// writeStartDocument is never called, so the text starts at <notification> with no
				// XML declaration.
				XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(header);
				writer.writeStartElement("notification");
				writer.writeStartElement("message");
				writer.writeCharacters(messages.get(0).getMessageText());
				writer.writeEndElement();
				writer.writeStartElement("details");
				for (Message message : messages.subList(1, messages.size())) {
					writer.writeStartElement("detail");
					writer.writeStartElement("message");
					writer.writeCharacters(message.getMessageText());
					writer.writeEndElement();
					writer.writeEndElement();
				}
				// Closes the details and notification elements that are still open.
				writer.writeEndDocument();
				writer.close();
			} catch (XMLStreamException e) {
				throw new ODataException(e);
			}
			return header.toString();
		};
	}
}
