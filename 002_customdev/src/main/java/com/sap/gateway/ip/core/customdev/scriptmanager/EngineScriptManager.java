/*
 * Contract for a script engine provider: it says which script type names it accepts, hands out
 * engines, optionally bound to a class loader and a named manager, and builds merged class
 * loaders.
 */
package com.sap.gateway.ip.core.customdev.scriptmanager;

import com.sap.gateway.ip.core.customdev.classloader.MergeClassLoaders;

import javax.script.ScriptEngine;

public interface EngineScriptManager {

    ScriptEngine getEngineByName();

    default ScriptEngine getEngineByName(ClassLoader classLoader)
    {
       return getEngineByName(classLoader, null);
    }

    ScriptEngine getEngineByName(ClassLoader classLoader, String retrieveScriptManagerByName);

    boolean checkScriptName( String scriptTypeName);

    MergeClassLoaders getMergeClassLoaders(ClassLoader bundleClassLoader, String classLoaderName);

}
