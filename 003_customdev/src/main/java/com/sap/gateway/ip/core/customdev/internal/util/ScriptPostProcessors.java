/*
 * Converts a message's state after a script runs, changing and returning the same message. A
 * caught schema-validation exception of the org.apache.camel.processor.validation type is rebuilt
 * as the org.apache.camel.support.processor.validation type. An attachment map of type
 * AttachmentMap is replaced by a plain LinkedHashMap copy. processAll runs the exception step
 * first and then the attachment step. It reverses what ScriptPreProcessors does.
 */
package com.sap.gateway.ip.core.customdev.internal.util;

import com.sap.gateway.ip.core.customdev.util.Message;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.camel.ExchangePropertyKey;
import org.apache.camel.processor.validation.SchemaValidationException;
import org.apache.camel.util.AttachmentMap;

public class ScriptPostProcessors {

    /* private constructor to avoid instantiation */
    private ScriptPostProcessors() {}

    private static final String V2X_EXCEPTION_CLASS_NAME = SchemaValidationException.class.getName();

    private static final String V2X_ATTACHMENT_CLASS_NAME = AttachmentMap.class.getName();

    private static Message processSchemaValidation(Message message) {
        Object obj = message.getProperty(ExchangePropertyKey.EXCEPTION_CAUGHT.getName());
        // Only an object whose runtime class name equals that name, ignoring case, is converted;
        // subclasses and other types stay as they are.
        if (obj != null && obj.getClass().getName().equalsIgnoreCase(V2X_EXCEPTION_CLASS_NAME)) {
            SchemaValidationException v2xObject = (SchemaValidationException) obj;
            // The new exception is built from the same five values taken from the old one:
            // exchange, schema, fatal errors, errors and warnings.
            org.apache.camel.support.processor.validation.SchemaValidationException v3xObject =
            		new org.apache.camel.support.processor.validation.SchemaValidationException
            			(v2xObject.getExchange(), 
            			v2xObject.getSchema(), 
            			v2xObject.getFatalErrors(), 
            			v2xObject.getErrors(), 
            			v2xObject.getWarnings());
            // Replacing the value under the same key means later readers of the property see only
            // the converted type.
            message.setProperty(ExchangePropertyKey.EXCEPTION_CAUGHT.getName(), v3xObject);
        }
        return message;
    }

    private static Message processAttachmentMap(Message message) {
        Map<String, DataHandler> obj = message.getAttachments();
        // An empty AttachmentMap is copied too; a map of any other type is left untouched.
        if (obj != null && obj.getClass().getName().equalsIgnoreCase(V2X_ATTACHMENT_CLASS_NAME)) {
            Map<String, DataHandler> attachmentMap =
                new LinkedHashMap<String, DataHandler>(obj);
            message.setAttachments(attachmentMap);
        }
        return message;
    }

    public static Message processAll(Message message) {
        Message afterProcess = processSchemaValidation(message);
        return processAttachmentMap(afterProcess);
    }

}
