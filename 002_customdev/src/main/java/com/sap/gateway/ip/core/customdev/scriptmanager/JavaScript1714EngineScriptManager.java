package com.sap.gateway.ip.core.customdev.scriptmanager;

/**
 * Engines for the script type "javascript1714", through Rhino 1.7.14 (selected for javascript by RHINO_VERSION_SWITCH).
 */
public class JavaScript1714EngineScriptManager extends JavaScriptEngineScriptManager {

    public JavaScript1714EngineScriptManager() {
        super("javascript1714");
    }
}
