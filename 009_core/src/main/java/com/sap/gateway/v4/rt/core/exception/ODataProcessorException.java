/*
 * Defines a processor-level exception whose message keys are the four constants below; each
 * constructor passes its arguments unchanged to the matching superclass constructor, so message
 * lookup, status code and locale handling all happen there.
 */
package com.sap.gateway.v4.rt.core.exception;

import com.sap.gateway.v4.rt.api.exceptions.OdataGateWayException;

import java.util.Locale;

public class ODataProcessorException extends OdataGateWayException {
    /**
     * Each key string is the constant's own name, so renaming a constant changes the key that
     * lookups see.
     */
    public enum MessageKeys implements MessageKey {

        NOT_IMPLEMENTED,
        NO_ENTITY_FOUND,
        WRONG_RETURN_TYPE,
        NO_DATA_PROVIDER_FOUND;

        @Override
        public String getKey() {
            return this.name();
        }
    }

    public ODataProcessorException(MessageKey messageKey, String msg, int statusCode, Locale locale) {
        super(messageKey, msg, statusCode, locale);
    }

    public ODataProcessorException(MessageKey messageKey, String msg, int statusCode, Locale locale,
                                   String... parameters) {
        super(messageKey, msg, statusCode, locale, parameters);
    }

    public ODataProcessorException(MessageKey messageKey, String msg, int statusCode, Locale locale, Throwable cause,
                                   String... parameters) {
        super(messageKey, msg, statusCode, locale, cause, parameters);
    }

    public ODataProcessorException(MessageKey messageKey, String msg, int statusCode, Locale locale, Throwable cause) {
        super(messageKey, msg, statusCode, locale, cause);
    }
}
