package com.sap.gateway.ip.core.customdev.scriptmanager;

import javax.script.ScriptEngine;

/**
 * Engines for the script type "javascript", through Rhino 1.7.14.
 */
public class JavaScriptEngineScriptManager extends AbstractEngineScriptManager {

    public JavaScriptEngineScriptManager() {
        this("javascript");
    }

    protected JavaScriptEngineScriptManager(String scriptTypeName) {
        super("rhino", scriptTypeName);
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
