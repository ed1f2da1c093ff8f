package com.sap.gateway.ip.core.customdev.scriptmanager;

/**
 * Engines for the script type "javascript", through Rhino 1.7.14.
 */
public class JavaScriptEngineScriptManager extends AbstractEngineScriptManager {

    public JavaScriptEngineScriptManager() {
        super("rhino", "javascript");
    }
}
