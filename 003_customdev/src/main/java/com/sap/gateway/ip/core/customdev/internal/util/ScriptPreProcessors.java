/*
 * Converts a message's state before a script runs, as the inverse of ScriptPostProcessors. A
 * caught exception of the org.apache.camel.support.processor.validation type is rebuilt as the
 * org.apache.camel.processor.validation type from its exchange, schema, fatal errors, errors and
 * warnings. Non-empty attachments are wrapped in an AttachmentMap. processAll applies both steps
 * to the same message and returns it.
 */
package com.sap.gateway.ip.core.customdev.internal.util;

import com.sap.gateway.ip.core.customdev.util.Message;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.camel.ExchangePropertyKey;
import org.apache.camel.support.processor.validation.SchemaValidationException;
import org.apache.camel.util.AttachmentMap;

public class ScriptPreProcessors {

    /* private constructor to avoid instantiation */
    private ScriptPreProcessors() {}

    private static final String V3X_EXCEPTION_CLASS_NAME = SchemaValidationException.class.getName();

    private static Message processSchemaValidation(Message message) {
        Object obj = message.getProperty(ExchangePropertyKey.EXCEPTION_CAUGHT.getName());
        if (obj != null && obj.getClass().getName().equalsIgnoreCase(V3X_EXCEPTION_CLASS_NAME)) {
        	SchemaValidationException v3xObject = (SchemaValidationException) obj;
            org.apache.camel.processor.validation.SchemaValidationException v2xObject = 
            		new org.apache.camel.processor.validation.SchemaValidationException(
            		v3xObject.getExchange(), 
            		v3xObject.getSchema(), 
            		v3xObject.getFatalErrors(), 
            		v3xObject.getErrors(), 
            		v3xObject.getWarnings());
            message.setProperty(ExchangePropertyKey.EXCEPTION_CAUGHT.getName(), v2xObject);
        }
        return message;
    }

    private static Message processAttachmentMap(Message message) {
        Map<String, DataHandler> obj = message.getAttachments();
        // Null or empty attachments stay as they are; any other map is wrapped whatever its type,
        // even one that already is an AttachmentMap.
        if (obj != null && !obj.isEmpty()) {
            // The wrapper gets a new LinkedHashMap and is filled with putAll, so obj itself is not
            // handed to it.
            AttachmentMap attachmentMap = new AttachmentMap(new LinkedHashMap<String, DataHandler>());
            attachmentMap.putAll(obj);
            message.setAttachments(attachmentMap);
        }
        return message;
    }

    public static Message processAll(Message message) {
        Message afterProcess = processSchemaValidation(message);
        return processAttachmentMap(afterProcess);
    }

}
