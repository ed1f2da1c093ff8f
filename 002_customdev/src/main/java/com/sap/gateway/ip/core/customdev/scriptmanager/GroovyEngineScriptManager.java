package com.sap.gateway.ip.core.customdev.scriptmanager;

/**
 * Engines for the script type "groovy", through groovy-jsr223.
 */
public class GroovyEngineScriptManager extends AbstractEngineScriptManager {

    public GroovyEngineScriptManager() {
        super("groovy", "groovy");
    }
}
