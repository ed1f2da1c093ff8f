package com.sap.it.script.logging;

/**
 * The logger that scripts find bound as "logger".
 */
public interface ILogger {

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);
}
