package com.sap.gateway.ip.core.customdev.scriptmanager;

import com.sap.gateway.ip.core.customdev.classloader.MergeClassLoaders;
import com.sap.gateway.ip.core.customdev.classloader.MergeClassLoadersCache;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * An engine script manager for one script type, whose engines are the JSR-223 engine of one name.
 */
public abstract class AbstractEngineScriptManager implements EngineScriptManager {

    private final String engineName;
    private final String scriptTypeName;

    protected AbstractEngineScriptManager(String engineName, String scriptTypeName) {
        this.engineName = engineName;
        this.scriptTypeName = scriptTypeName;
    }

    /**
     * A new engine on the thread's context class loader, the MergeClassLoaders set by the caller.
     */
    @Override
    public ScriptEngine getEngineByName() {
        return getEngineByName(Thread.currentThread().getContextClassLoader());
    }

    /**
     * A new engine, found and built on the given class loader; the name is not needed, as this
     * manager knows only one engine.
     */
    @Override
    public ScriptEngine getEngineByName(ClassLoader classLoader, String retrieveScriptManagerByName) {
        return new ScriptEngineManager(classLoader).getEngineByName(engineName);
    }

    @Override
    public boolean checkScriptName(String scriptTypeName) {
        return this.scriptTypeName.equalsIgnoreCase(scriptTypeName);
    }

    /**
     * The engine side (this manager's own loader) is asked first, then the script's class loader;
     * taken from MergeClassLoadersCache when it is enabled.
     */
    @Override
    public MergeClassLoaders getMergeClassLoaders(ClassLoader bundleClassLoader, String classLoaderName) {
        if (MergeClassLoadersCache.isCacheEnabled()) {
            return MergeClassLoadersCache.get(getClass().getClassLoader(), bundleClassLoader);
        }
        return new MergeClassLoaders(getClass().getClassLoader(), bundleClassLoader);
    }
}
