package com.sap.gateway.core.api.texts;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of the gateway runtime, from the resource bundle messages beside this class.
 */
public class MessageService {
	private static final ResourceBundle messages = ResourceBundle.getBundle("com.sap.gateway.core.api.texts.messages");

	/**
	 * @return the text of the key with the arguments put into its placeholders {0}, {1}, ...
	 */
	public static String getMessage(String key, Object... args) {
		return MessageFormat.format(messages.getString(key), args);
	}
}
