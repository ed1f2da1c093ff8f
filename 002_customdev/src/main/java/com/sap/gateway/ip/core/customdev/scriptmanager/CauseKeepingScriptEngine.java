package com.sap.gateway.ip.core.customdev.scriptmanager;

import java.io.Reader;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;

/**
 * The Rhino engine with the Rhino exception kept as the cause of the ScriptException that
 * invokeFunction throws (the engine itself builds that ScriptException without a cause, so a
 * Java exception thrown in a script, such as a SOAP fault, would be lost). Everything else is
 * done by the engine, on its own context; its compiled scripts answer this engine.
 */
public class CauseKeepingScriptEngine extends AbstractScriptEngine implements Compilable, Invocable {

    private final ScriptEngine engine;

    public CauseKeepingScriptEngine(ScriptEngine engine) {
        this.engine = engine;
        setContext(engine.getContext());
    }

    /**
     * A function of the engine scope runs through a holder object, whose method of that name
     * calls it just as the engine calls a function, and notes the Rhino exception on its way
     * out; other names go to the engine as they are.
     */
    @Override
    public Object invokeFunction(String name, Object... args) throws ScriptException, NoSuchMethodException {
        Object function = get(name);
        if (!(function instanceof Function)) {
            return ((Invocable) engine).invokeFunction(name, args);
        }
        RhinoException[] thrown = new RhinoException[1];
        NativeObject holder = new NativeObject();
        holder.put(name, holder, (Callable) (cx, scope, thisObj, callArgs) -> {
            try {
                return ((Function) function).call(cx, scope, scope, callArgs);
            } catch (RhinoException e) {
                thrown[0] = e;
                throw e;
            }
        });
        try {
            return ((Invocable) engine).invokeMethod(holder, name, args);
        } catch (ScriptException e) {
            e.initCause(thrown[0]);
            throw e;
        }
    }

    @Override
    public Object invokeMethod(Object thiz, String name, Object... args) throws ScriptException, NoSuchMethodException {
        return ((Invocable) engine).invokeMethod(thiz, name, args);
    }

    @Override
    public <T> T getInterface(Class<T> clasz) {
        return ((Invocable) engine).getInterface(clasz);
    }

    @Override
    public <T> T getInterface(Object thiz, Class<T> clasz) {
        return ((Invocable) engine).getInterface(thiz, clasz);
    }

    @Override
    public CompiledScript compile(String script) throws ScriptException {
        return ofThisEngine(((Compilable) engine).compile(script));
    }

    @Override
    public CompiledScript compile(Reader script) throws ScriptException {
        return ofThisEngine(((Compilable) engine).compile(script));
    }

    private CompiledScript ofThisEngine(CompiledScript script) {
        return new CompiledScript() {
            @Override
            public Object eval(ScriptContext context) throws ScriptException {
                return script.eval(context);
            }

            @Override
            public ScriptEngine getEngine() {
                return CauseKeepingScriptEngine.this;
            }
        };
    }

    @Override
    public Object eval(String script, ScriptContext context) throws ScriptException {
        return engine.eval(script, context);
    }

    @Override
    public Object eval(Reader reader, ScriptContext context) throws ScriptException {
        return engine.eval(reader, context);
    }

    @Override
    public Bindings createBindings() {
        return engine.createBindings();
    }

    @Override
    public ScriptEngineFactory getFactory() {
        return engine.getFactory();
    }
}
