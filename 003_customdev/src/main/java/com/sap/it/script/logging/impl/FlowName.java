package com.sap.it.script.logging.impl;

/**
 * MDC entry (and message header) of the flow a script runs in.
 */
public enum FlowName {
    Script
}
