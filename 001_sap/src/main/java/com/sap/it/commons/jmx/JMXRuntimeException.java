/*
 * Unchecked exception that JMXTools throws in place of checked JMX exceptions, carrying an
 * optional message and cause.
 */
package com.sap.it.commons.jmx;

public class JMXRuntimeException extends RuntimeException {

    private static final long serialVersionUID = -7426912563636844819L;

    public JMXRuntimeException() {
    }

    public JMXRuntimeException(final String message) {
        super(message);
    }

    public JMXRuntimeException(final Throwable cause) {
        super(cause);
    }

    public JMXRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
