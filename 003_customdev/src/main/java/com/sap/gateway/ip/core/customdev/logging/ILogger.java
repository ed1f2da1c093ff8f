package com.sap.gateway.ip.core.customdev.logging;

/**
 * The logger that scripts find bound as "log".
 */
public interface ILogger extends com.sap.it.script.logging.ILogger {
}
