package com.sap.gateway.core.api.exception;

import org.apache.olingo.odata2.api.processor.ODataErrorContext;

/**
 * The error information a backend reports: message, error code, HTTP status and locale of the text.
 */
public class ErrorContext extends ODataErrorContext {
}
