/*
 * An unchecked validation failure under an older package name that keeps the schema and its fatal
 * errors, errors and warnings. The lists are held as passed, with no copy. The message names the
 * schema, fatal errors and errors, but not the warnings.
 */
package org.apache.camel.processor.validation;

import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.ValidationException;
import org.xml.sax.SAXParseException;

/**
 * The former name of the schema validation failure, with the schema and the errors it was raised
 * for.
 */
public class SchemaValidationException extends ValidationException {

    private static final long serialVersionUID = 1L;

    /**
     * transient, so it is not serialized and reads back as null after deserialization.
     */
    private final transient Object schema;
    private final List<SAXParseException> fatalErrors;
    private final List<SAXParseException> errors;
    private final List<SAXParseException> warnings;

    public SchemaValidationException(Exchange exchange, Object schema, List<SAXParseException> fatalErrors,
                                     List<SAXParseException> errors, List<SAXParseException> warnings) {
        // With a null schema and empty lists the message is "Validation failed for: null fatal
        // errors: [] errors: []".
        super(exchange, "Validation failed for: " + schema + " fatal errors: " + fatalErrors + " errors: " + errors);
        this.schema = schema;
        this.fatalErrors = fatalErrors;
        this.errors = errors;
        this.warnings = warnings;
    }

    public Object getSchema() {
        return schema;
    }

    public List<SAXParseException> getFatalErrors() {
        return fatalErrors;
    }

    public List<SAXParseException> getErrors() {
        return errors;
    }

    public List<SAXParseException> getWarnings() {
        return warnings;
    }
}
