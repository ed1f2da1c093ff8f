package com.sap.it.script.logging.impl;

/**
 * MDC entry of the scripting subsystem: the bundle that holds the flow.
 */
public enum ScriptingSubsystem {
    FlowName
}
