/*
 * Extracts Class objects from the text of Groovy error messages. Each named class is loaded
 * through the thread's context class loader without being initialized. Both methods catch parsing
 * and loading failures and log them. They then fall back to null or to the classes found so far.
 */
package com.sap.gateway.ip.core.customdev.internal.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groovy script processing helper methods
 */
public final class ScriptProcessingUtils {

  	private static final Logger scriptLogger   = LoggerFactory.getLogger(ScriptProcessingUtils.class);

    private ScriptProcessingUtils() {
    	
    }

    public static Class<?> getClassNameFromNoSuchMethodExceptionMessage(String message) {
      try {
        if (message == null) {
          return null;
        }
        String prefix = null;
        // The static prefix is tested first because the shorter prefix also matches static
        // messages and would leave "static " in front of the class name.
        if(message.startsWith("No signature of method: static ")) {
          prefix="No signature of method: static ";
        }
        else if(message.startsWith("No signature of method: ")) {
          prefix="No signature of method: ";
        }
        // A message that lists possible solutions is rejected outright and gives null.
        if (prefix == null || message.contains("Possible solutions:")) {
          return null;
        }
        
        String part = message.substring(prefix.length());
        int length = part.indexOf("() is applicable");
        if (length == -1) {
          return null;
        }
        
        // Example: "No signature of method: static java.sql.DriverManager.getConnection() is
        // applicable for ..." gives classWithMethod java.sql.DriverManager.getConnection, and then
        // className java.sql.DriverManager.
        String classWithMethod = part.substring(0, length); // typically java.sql.DriverManager.getConnection
        int lastDotIndex = classWithMethod.lastIndexOf(".");
        if (lastDotIndex == -1) {
          return null;
        }
        
        String className = classWithMethod.substring(0, lastDotIndex); // typically java.sql.DriverManager
        try {
            scriptLogger.error("(ScriptProcessingUtils) Class with method: {}", className);
            return Class.forName(className, false,
                 Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            scriptLogger.error("(ScriptProcessingUtils) Unable to load class with name : {}", className);
          return null;
        }
      } catch (Throwable t) {
        scriptLogger.error("(ScriptProcessingUtils) Error occured while finding class name : {}", t.getMessage(), t);
        //ignore exceptions, use null
        return null;
      }
    }
    
    public static List<Class<?>> getClassNameFromGroovyCastExceptionMessage(String message) {
        
        // A null message yields null; every other input yields a list, which may be empty.
        List<Class<?>> classList = new ArrayList<>();
        
        if (message == null) {
            return null;
        }
        
        try {
	        String prefix = "org.codehaus.groovy.runtime.typehandling.GroovyCastException: Cannot cast object '";
	        
	        // The prefix is skipped where the message starts with it, as a ScriptException's does.
	        String part = message.startsWith(prefix) ? message.substring(prefix.length()) : message;
	        
	        String s = null;
	        
	        // Example: "Cannot cast object 'x' with class 'java.lang.String' to class
	        // 'java.lang.Integer'" adds String and then Integer, so the source class is added
	        // before the target class.
	        if(part.contains("with class '") && part.split("with class '").length > 0) {
	        	s = part.split("with class '")[1];
	        	s = s.substring(0, s.indexOf("'"));
	            classList.add(Class.forName(s, false, Thread.currentThread().getContextClassLoader()));
	        }
	
	        if(part.contains("to class \'") && part.split("to").length > 0) {
	        	s = part.split("to class '")[1];
	        	s = s.substring(0, s.indexOf("'"));
	        	classList.add(Class.forName(s, false, Thread.currentThread().getContextClassLoader()));
	        }
        } catch (Throwable e) {
	        // A class that fails to load ends the parsing, so a failure on the first name also
	        // skips the second.
	        scriptLogger.error("(ScriptProcessingUtils) Error occured while finding class name : {}", e.getMessage(), e);
	        return classList;
      	}
        return classList;
      }
}
