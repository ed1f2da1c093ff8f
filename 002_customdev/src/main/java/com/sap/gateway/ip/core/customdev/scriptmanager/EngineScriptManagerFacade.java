package com.sap.gateway.ip.core.customdev.scriptmanager;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineScriptManagerFacade {

    private static final String JAVASCRIPT1714 = "javascript1714";
    private static final String JAVASCRIPT = "javascript";
    public static final String RHINO_VERSION_SWITCH = "RHINO_VERSION_SWITCH";
    /**
     * Static, so all facade instances share it. The key is the implementation class name, so one
     * manager per class is kept.
     */
    private static final Map<String, EngineScriptManager> engineScriptManagers = new ConcurrentHashMap<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(EngineScriptManagerFacade.class);

    /**
     * Method called by the ScriptManager
     *
     * @param scriptTypeName name of the script engine requested by config (Example: "javascript")
     * @return appropriate ScriptEngineManager based on the input scriptTypeName.
     */
    public static EngineScriptManager getEngineScriptManagerByScriptType(final String scriptTypeName) {
        // Only "javascript" is remapped, and only when the variable is "true" (ignoring case);
        // other names pass through unchanged.
        boolean switchToNewRhinoVersion = Boolean.parseBoolean(System.getenv(RHINO_VERSION_SWITCH));
        String calculatedScriptType = scriptTypeName;
        if(JAVASCRIPT.equals(scriptTypeName)){
            if(switchToNewRhinoVersion){
                LOGGER.debug("Rhino runtime version set to : 1.7.14");
                calculatedScriptType = JAVASCRIPT1714;
            }
        }
        Collection<EngineScriptManager> valuesOfEngineScriptManagers = engineScriptManagers.values();
        if (!valuesOfEngineScriptManagers.isEmpty()) {
            // The map's order is unspecified, so if several managers accept the name, any one of
            // them may be returned.
            for (EngineScriptManager engineScriptManager : valuesOfEngineScriptManagers) {
                if (engineScriptManager.checkScriptName(calculatedScriptType)) {
                    return engineScriptManager;
                }
            }
        }
        // No registered manager accepts the name.
        return null;
    }

    /**
     * Add implementation of ScriptEngine as OSGI service.
     *
     * @param engineScriptManager the script manager to register
     */
    public synchronized void addScriptManager(final EngineScriptManager engineScriptManager) {
        // A manager of an already registered class replaces the earlier one.
        engineScriptManagers.put(engineScriptManager.getClass().getName(),  engineScriptManager);
    }

    /**
     * Remove implementation of ScriptEngine as OSGI service.
     *
     * @param engineScriptManager the script manager to unregister
     */
    public synchronized void removeScriptManager(final EngineScriptManager engineScriptManager) {
        // Removes by class name, so it drops whichever instance of that class is registered.
        engineScriptManagers.remove(engineScriptManager.getClass().getName());
    }
}
