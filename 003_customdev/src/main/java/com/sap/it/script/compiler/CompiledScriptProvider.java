/*
 * Compiles and caches the scripts that one script collection's class loader holds under script/.
 * getCompiledScript looks the file name up in the cache and, on a miss, takes the engine manager
 * for the script type, opens the resource, compiles its UTF-8 text, evaluates it once and stores
 * it. The cache is keyed by file name alone, so a later call with another type gets the script
 * compiled first. Both public methods lock the instance, so the plain HashMap is only touched
 * under that lock.
 */
package com.sap.it.script.compiler;

import com.sap.gateway.ip.core.customdev.processor.JavaImporterUtil;
import com.sap.gateway.ip.core.customdev.scriptmanager.EngineScriptManager;
import com.sap.gateway.ip.core.customdev.scriptmanager.EngineScriptManagerFacade;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * The compiled scripts of one script collection, read from script/ of its class loader.
 */
public class CompiledScriptProvider {

    /**
     * Joined to the file name, so "a.groovy" is looked up as "script/a.groovy".
     */
    private static final String SCRIPT_PATH = "script/";

    private final ClassLoader bundleClassLoader;
    /**
     * Keyed by file name only and guarded by the instance lock that both public methods take.
     */
    private final Map<String, CompiledScript> cache = new HashMap<>();

    public CompiledScriptProvider(ClassLoader bundleClassLoader) {
        this.bundleClassLoader = bundleClassLoader;
    }

    /**
     * The script compiled and evaluated on a fresh engine of its type, built on the thread's context
     * class loader; it is kept until clearCache.
     */
    public synchronized CompiledScript getCompiledScript(String scriptFileName, String scriptFileType) throws ScriptException {
        // A hit returns at once without checking the type: a script compiled as "groovy" is
        // returned even when asked for later with a null type.
        CompiledScript script = cache.get(scriptFileName);
        if (script == null) {
            EngineScriptManager engineScriptManager = EngineScriptManagerFacade.getEngineScriptManagerByScriptType(scriptFileType);
            URL url = bundleClassLoader.getResource(SCRIPT_PATH + scriptFileName);
            // A missing engine manager and a missing resource give the same ScriptException, and
            // nothing is cached, so the next call tries again.
            if (engineScriptManager == null || url == null) {
                throw new ScriptException("No script " + scriptFileName + " of type " + scriptFileType + " in the script collection");
            }
            ScriptEngine engine = engineScriptManager.getEngineByName();
            // Sets the standard javax.script file name key before compiling, the name an engine
            // may use in its messages.
            engine.put(ScriptEngine.FILENAME, scriptFileName);
            try (InputStream inputStream = url.openStream()) {
                // with RHINO_VERSION_SWITCH, a javascript script is enclosed in a JavaImporter, as IGWScriptProcessor does
                boolean switchToNewRhinoVersion = Boolean.parseBoolean(System.getenv(EngineScriptManagerFacade.RHINO_VERSION_SWITCH));
                // The stream is wrapped only for the type "javascript" with the variable parsed as
                // true; "javascript1714", or an unset variable (parseBoolean of null is false),
                // leaves it as it is.
                InputStream source = "javascript".equals(scriptFileType) && switchToNewRhinoVersion
                        ? JavaImporterUtil.withJavaImporter(inputStream) : inputStream;
                // The cast expects a Compilable engine; any other engine fails here with a
                // ClassCastException.
                script = ((Compilable) engine).compile(new InputStreamReader(source, StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Failures in opening or reading the stream reach callers as a ScriptException,
                // like every other failure here.
                throw new ScriptException(e);
            }
            // The script is evaluated once before it is cached; if eval throws, nothing is stored
            // and the next call compiles again.
            script.eval();
            cache.put(scriptFileName, script);
        }
        return script;
    }

    /**
     * Drops every entry, so each script is compiled and evaluated again on its next request.
     */
    public synchronized void clearCache() {
        cache.clear();
    }
}
