package com.sap.gateway.core.api.message;

/**
 * A message a data provider returns along with its result.
 */
public class Message {
	private final String messageText;

	public Message(String messageText) {
		this.messageText = messageText;
	}

	public String getMessageText() {
		return messageText;
	}
}
