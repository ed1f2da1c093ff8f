/*
 * Checked exception that carries only a message, which is passed to Exception.
 */
package com.sap.gateway.ip.core.customdev.processor;

public class ScriptCollectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ScriptCollectionException(String message)
    {
        super(message);
    }
}
