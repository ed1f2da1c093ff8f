/*
 * Wraps an SLF4J logger and forwards each level's message unchanged. getLogger names the logger
 * after the class, while getCategoryLogger puts "script." in front, so that category can be
 * configured apart.
 */
package com.sap.it.script.logging.impl;

import com.sap.gateway.ip.core.customdev.logging.ILogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loggers handed to scripts, on SLF4J.
 */
public final class ScriptLogger implements ILogger {

    private final Logger logger;

    private ScriptLogger(Logger logger) {
        this.logger = logger;
    }

    public static ILogger getLogger(Class<?> type) {
        return new ScriptLogger(LoggerFactory.getLogger(type));
    }

    /**
     * The logger of the script category: "script." and the class name.
     */
    public static com.sap.it.script.logging.ILogger getCategoryLogger(Class<?> type) {
        // For a class com.x.Foo the logger name is "script.com.x.Foo".
        return new ScriptLogger(LoggerFactory.getLogger("script." + type.getName()));
    }

    @Override
    public void debug(String message) {
        logger.debug(message);
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }
}
