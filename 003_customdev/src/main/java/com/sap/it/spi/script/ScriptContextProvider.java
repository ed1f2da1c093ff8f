package com.sap.it.spi.script;

/**
 * A bean in the Camel registry whose object is bound into scripts under a variable name.
 */
public interface ScriptContextProvider {

    String getVariableName();

    Object getProvider();
}
