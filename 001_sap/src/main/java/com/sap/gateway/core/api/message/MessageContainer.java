package com.sap.gateway.core.api.message;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a data provider response; add to the list to add a message.
 */
public class MessageContainer {
	private final List<Message> messageList = new ArrayList<Message>();

	public List<Message> getMessageList() {
		return messageList;
	}
}
