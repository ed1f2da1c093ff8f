package com.sap.gateway.ip.core.customdev.scriptmanager;

import javax.script.ScriptEngine;

/**
 * Engines for the script type "javascript1714", through Rhino 1.7.14 (selected for javascript by RHINO_VERSION_SWITCH).
 */
public class JavaScript1714EngineScriptManager extends AbstractEngineScriptManager {

    public JavaScript1714EngineScriptManager() {
        super("rhino", "javascript1714");
    }

    /**
     * The Rhino engine, whose invokeFunction keeps the Rhino exception as the cause.
     */
    @Override
    public ScriptEngine getEngineByName(ClassLoader classLoader, String retrieveScriptManagerByName) {
        ScriptEngine engine = super.getEngineByName(classLoader, retrieveScriptManagerByName);
        return engine == null ? null : new CauseKeepingScriptEngine(engine);
    }
}
