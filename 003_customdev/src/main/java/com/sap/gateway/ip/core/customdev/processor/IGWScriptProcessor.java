/*
 * Runs one function of a script against a Camel exchange. It reads the script file, function,
 * script type and optional bundle id from control headers, trying the prefixed name before the
 * plain one. It then gets a compiled script in one of two ways: from a bundle's compiled-script
 * provider, or by compiling a class-path resource under a shared lock and caching it by URL path.
 * It binds registry objects and the two loggers into the engine and wraps the exchange's body,
 * headers, properties and attachments in a Message. That message passes through pre-processors,
 * the script function and post-processors, and the result is copied back onto the out message. The
 * thread's context class loader is switched to a merged loader for the script type and restored in
 * finally. On failure the caches may be cleared, and handleExceptions either records the error on
 * the exchange or rethrows it.
 */
package com.sap.gateway.ip.core.customdev.processor;

import com.sap.gateway.ip.core.customdev.classloader.MergeClassLoaders;
import com.sap.gateway.ip.core.customdev.internal.util.ScriptPostProcessors;
import com.sap.gateway.ip.core.customdev.internal.util.ScriptPreProcessors;
import com.sap.gateway.ip.core.customdev.internal.util.ScriptProcessingUtils;
import com.sap.gateway.ip.core.customdev.logging.ILogger;
import com.sap.gateway.ip.core.customdev.scriptmanager.EngineScriptManager;
import com.sap.gateway.ip.core.customdev.scriptmanager.EngineScriptManagerFacade;
import com.sap.gateway.ip.core.customdev.util.AttachmentWrapper;
import com.sap.gateway.ip.core.customdev.util.Message;
import com.sap.it.commons.tools.CollectionTools;
import com.sap.it.commons.tools.StringTools;
import com.sap.it.script.compiler.CompiledScriptProvider;
import com.sap.it.script.compiler.ServiceProvider;
import com.sap.it.script.compiler.ServiceProviderFactory;
import com.sap.it.script.logging.impl.FlowName;
import com.sap.it.script.logging.impl.ScriptLogger;
import com.sap.it.script.logging.impl.ScriptingSubsystem;
import com.sap.it.spi.script.ScriptContextProvider;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.activation.DataHandler;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePropertyKey;
import org.apache.camel.Processor;
import org.apache.camel.attachment.Attachment;
import org.apache.camel.attachment.AttachmentMessage;
import org.apache.camel.attachment.DefaultAttachment;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.typehandling.GroovyCastException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * One instance handles many exchanges, possibly on several threads at once. The compiled-script
 * cache, the URL map and the lazily set bundleName therefore carry over from one exchange to the
 * next.
 */
public class IGWScriptProcessor implements Processor
{
	/**
	 * This logger and the next are bound into every script engine as the variables "log" and
	 * "logger" just before the function is invoked.
	 */
	private static final ILogger log = ScriptLogger.getLogger(IGWScriptProcessor.class);
	private static final com.sap.it.script.logging.ILogger logger=ScriptLogger.getCategoryLogger(IGWScriptProcessor.class);

	/**
	 * Used only for this processor's own diagnostics, never handed to scripts.
	 */
	private static final Logger scriptLogger=LoggerFactory.getLogger(IGWScriptProcessor.class);
	/**
	 * Used when neither function-name header is present.
	 */
	private static final String DEFAULT_FUNCTION_NAME = "processData";
	/**
	 * Each setting has a prefixed header name and a plain one. getHeaderValue reads the prefixed
	 * name first and falls back to the plain one only when the prefixed one is absent.
	 */
	private static final String SAP_SCRIPT_FILE = "sapScriptFile";
	private static final String SCRIPT_FILE = "scriptFile";
	private static final String SAP_FUNCTION_NAME = "sapFunctionName";
	private static final String FUNCTION_NAME = "functionName";
	private static final String SAP_SCRIPT_FILE_TYPE = "sapScriptFileType";
	private static final String SCRIPT_FILE_TYPE = "scriptFileType";
	private static final String SCRIPT_BUNDLE_ID = "scriptBundleId";
	private static final String SAP_SCRIPT_BUNDLE_ID = "sapScriptBundleId";
	/**
	 * Middle part of the FILENAME binding. For bundleName "b" and file "x.groovy" the engine sees
	 * "/b/src/main/resources/script/x.groovy".
	 */
	private static final String SCRIPT_PATH="/src/main/resources/script/";
	/**
	 * Compared with case-sensitive equals, so only the exact lowercase type triggers the
	 * JavaImporterUtil input wrapping.
	 */
	private static final String JAVASCRIPT = "javascript";
	
	/**
	 * Names of all Camel ExchangePropertyKey constants. setAllProperties uses this set to write
	 * these keys through the typed-key setter rather than as plain string properties.
	 */
	private static final Set<String> CAMEL_INTERNAL_PROPERTIES = Stream.of(ExchangePropertyKey.values())
		    .map(ExchangePropertyKey::getName)
		    .collect(Collectors.toSet());

	/**
	 * Keyed by the resource URL's path. It is filled only for inline compilable scripts after a
	 * successful compile, eval and bind, and it is emptied after a failed execution when the flags
	 * allow.
	 */
	private final Map<String, CompiledScript> cache = new Hashtable<>(); // it is thread safe as all of its
															// methods are synchronized

	private final Map<String,URL> scriptURLMap = new ConcurrentHashMap<>();

	/**
	 * Read once per instance from the system property. When true, handleExceptions skips removing
	 * Groovy classes from InvokerHelper's cache, although it still rethrows or records the error.
	 */
	private final boolean isCacheClearDisabled = Boolean.parseBoolean(System.getProperty("DISABLE_CACHE_CLEAR", "false"));

	/**
	 * Prefix for inline script resources: "script/" plus "a.groovy" is looked up as
	 * "script/a.groovy" on the application class loader.
	 */
	private String scriptFilePath = "script/";
	/**
	 * Set on the first exchange that takes the inline path and never reset. It feeds the FILENAME
	 * binding and the MDC, and stays null on instances that have only run bundle scripts.
	 */
	private String bundleName;
	
	/**
	 * True only when RUNTIME_LOCATION_ID is exactly "cloudintegration". An unset variable gives
	 * false, and false means caches are cleared after a failure.
	 */
	private final boolean CF_RUNTIME = Optional.ofNullable(System.getenv("RUNTIME_LOCATION_ID"))
	                .map(location -> location.equals("cloudintegration"))
	                .orElse(false);

	/**
	 * Overrides CF_RUNTIME for cache clearing. With RUNTIME_LOCATION_ID "cloudintegration" and
	 * this property unset, nothing is cleared; setting it to "true" clears anyway.
	 */
	private final boolean FORCED_SCRIPT_CACHE_CLEAR = Optional.ofNullable(System.getProperty("FORCED_SCRIPT_CACHE_CLEAR"))
	                .map(Boolean::parseBoolean)
	                .orElse(false);

	public void process(Exchange exchange) throws Exception {
		// A non-null bundle id selects the script-collection path. Otherwise the script is loaded
		// as a resource of the application class loader.
		String bundleSymbolicName = getHeaderValue(SAP_SCRIPT_BUNDLE_ID, SCRIPT_BUNDLE_ID, exchange);

		String scriptFileName = getHeaderValue(SAP_SCRIPT_FILE, SCRIPT_FILE, exchange);
		String functionName = getHeaderValue(SAP_FUNCTION_NAME, FUNCTION_NAME, exchange);
		String scriptFileType = getHeaderValue(SAP_SCRIPT_FILE_TYPE, SCRIPT_FILE_TYPE, exchange);

		// Default "processData" applies to both paths.
		if(functionName == null)
		{
			functionName = DEFAULT_FUNCTION_NAME;
		}


		// Saved before any merged loader is installed so the finally block can put it back,
		// whatever path or exception ends the call.
		final ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
		// Declared outside the try so the failure handler below can clear this provider's cache.
		CompiledScriptProvider compiledScriptProvider = null;
		try {
			// Default loader for inline scripts; the collection path replaces it with the bundle's
			// own loader.
			ClassLoader classLoader = exchange.getContext().getApplicationContextClassLoader();
			CompiledScript script = null;
			ScriptEngine engine = null;
			// Set when compiling fails. The error is then stored on the exchange instead of
			// thrown, invocation is skipped, the control headers are still cleared, and process
			// returns normally.
			boolean isException = false;
			ServiceProvider serviceProvider = ServiceProviderFactory.getServiceProvider();
			if(bundleSymbolicName != null) {
				try
                {
                    // A failure here is stored on the exchange and rethrown, so process exits
                    // through finally without clearing the control headers.
                    compiledScriptProvider = serviceProvider.getCompiledScriptProvider(bundleSymbolicName);
                }
                // Record the exception on the exchange before rethrowing it
                catch (ScriptCollectionException scriptCollectionException)
                {
                    exchange.setException(scriptCollectionException);
                    throw scriptCollectionException;
                }

				// A null provider leaves script and engine null. The invocation step then throws
				// "No script engine", and the failure handler treats it like an inline script and
				// clears this instance's inline caches.
				if(compiledScriptProvider != null)
				{
					classLoader = serviceProvider.getBundleClassloader(bundleSymbolicName);
					// Unlike the provider failure above, this exception is thrown without being
					// stored on the exchange.
					if(classLoader == null) {
						ScriptCollectionException scriptException = new ScriptCollectionException("Not able to load Resource bundle class loader");
						scriptLogger.error(scriptException.getMessage());
						throw scriptException;
					}
					// Installs the merged loader as context loader before the compiled script is
					// fetched, so that step and the later invocation run with it.
					setMergeClassLoader(classLoader, scriptFileType, bundleSymbolicName);
					try {
						script = compiledScriptProvider.getCompiledScript(scriptFileName, scriptFileType);
					} catch (ScriptException e) {
						scriptLogger.error(e.getMessage());
						isException = true;
						exchange.setException(e);
					}
					if(script != null) {
						engine = script.getEngine();
					}
				}
			} else {
				// Script resolved through the application context class loader

				if(bundleName == null) {
					// Resolved once and reused for all later exchanges on this instance.
					bundleName = serviceProvider.getBundleName(classLoader);
				}
				// Looked up on every exchange and passed to the merged-loader creation so the
				// engine manager can tell bundles apart.
				String bundleSymbolicNameScriptLocal = serviceProvider.getBundleSymbolicName(classLoader);
				String path = scriptFilePath.concat(scriptFileName);
				// Resource lookups are memoized per relative path, so getResource runs only on the
				// first exchange after start or after a cache clear.
				URL scriptUrl = scriptURLMap.get(path);
				if(scriptUrl == null)
				{
					scriptUrl = classLoader.getResource(path);
					scriptURLMap.put(path, scriptUrl);
				}
				// The cache key is the resolved URL path, not the relative name used to find it.
				String scriptPath = scriptUrl.getPath();
				script = cache.get(scriptPath);
				if (script == null)
				{
					// Compilation, first evaluation and binding are serialized on this shared
					// lock; cache hits never enter it.
					synchronized(COMPILING_LOCK.SCRIPT_COMPILING_LOCK)
					{
						scriptLogger.debug("(IGWScriptProcessor)(CompilationLock) entered synchronized compilation lock with thread {} and enum of {}", Thread.currentThread().getName(), COMPILING_LOCK.SCRIPT_COMPILING_LOCK.getVersion());
						scriptLogger.debug("(IGWScriptProcessor)(CompilationLock) script executing without cache with thread {} and scriptPath {}", Thread.currentThread().getName(), scriptPath);

						// Installs the merged context loader and returns null when no engine
						// manager exists for the type. A null engine fails both branches below and
						// ends in the "No script engine" exception.
						engine = getScriptEngine(classLoader, scriptFileType, bundleSymbolicNameScriptLocal);
						if(engine instanceof Compilable)
						{
							// Set before compiling so the engine reports this name for the
							// script's source, for example in stack frames.
							engine.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "/" + bundleName + SCRIPT_PATH + scriptFileName);
							Compilable compilingEngine = (Compilable)engine;
							try
							{
								// The resource stream is closed by try-with-resources once
								// compilation finishes, whichever branch compiled it.
								try (final InputStream inputStream =  scriptUrl.openStream())
								{
									// Read on every compile; only a value of "true", in any case,
									// enables the wrapped input for javascript.
									boolean switchToNewRhinoVersion = Boolean.parseBoolean(System.getenv("RHINO_VERSION_SWITCH"));
									if (scriptFileType.equals(JAVASCRIPT) && switchToNewRhinoVersion){
										try (final InputStream targetStream = JavaImporterUtil.withJavaImporter(inputStream)){
											script = compilingEngine.compile(new InputStreamReader(targetStream, StandardCharsets.UTF_8));
										}
									}else {
										script = compilingEngine.compile(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
									}
								}
							
								scriptLogger.debug("(IGWScriptProcessor)(CompilationLock) script eval started with thread {} and engine instance {}", Thread.currentThread().getName(), engine);
								// Evaluates the top-level code once, on a cache miss only, so the
								// script's functions exist in the engine for invokeFunction on
								// this and later exchanges.
								script.eval();
								scriptLogger.debug("(IGWScriptProcessor)(CompilationLock) script eval completed with thread {} and engine instance {}", Thread.currentThread().getName(), engine);
							
								ScriptEngine scriptEngine = script.getEngine();
								// to provide java objects to script
								Set<ScriptContextProvider> scriptContextProviders = exchange.getContext().getRegistry().findByType(ScriptContextProvider.class);
								if (CollectionTools.hasContent(scriptContextProviders)) {
									for (ScriptContextProvider scriptContextProvider : scriptContextProviders) {
										String variableName = scriptContextProvider.getVariableName();
										Object variableValue = scriptContextProvider.getProvider();
										// Providers with a null value or a name without content
										// are skipped.
										if (variableValue != null && StringTools.hasContent(variableName)) {
											scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE).put(variableName, variableValue);
										}
									}
								}

								// Reached only when compile, eval and binding all succeed. After a
								// ScriptException nothing is cached and the next exchange compiles
								// again.
								cache.put(scriptPath, script);
								scriptLogger.debug("(IGWScriptProcessor)(CompilationLock) update script cache with thread {} and script path {}", Thread.currentThread().getName(), scriptPath);
							}
							catch (ScriptException e)
							{
								scriptLogger.error(e.getMessage());
								isException = true;
								exchange.setException(e);
							}
						} else { // handling of normal scripts
							// Non-compilable engines never fill the cache, so every exchange comes
							// here and evaluates the whole script again under the lock.
							if(!isException && engine != null) {
								engine.eval(new InputStreamReader(scriptUrl.openStream(), StandardCharsets.UTF_8));
							}
						}
						scriptLogger.debug("(IGWScriptProcessor)(CompilationLock) Compilation lock ending with thread {} and enum of {}", Thread.currentThread().getName(), COMPILING_LOCK.SCRIPT_COMPILING_LOCK.getVersion());
					}
				} else {
					if(!isException)
					{
						// A cache hit skips getScriptEngine, so the merged loader has to be
						// installed here for this thread. The engine is the one shared by the
						// cached script.
						setMergeClassLoader(classLoader, scriptFileType, bundleSymbolicNameScriptLocal);
						engine = script.getEngine();
					}
				}
			}			

			if(!isException){
				// Providers are bound on every exchange for non-compilable engines and for all
				// bundle scripts; inline compilable engines were bound at compile time.
				if(!(engine instanceof Compilable) || bundleSymbolicName != null)
				{
					// to provide java objects to script
					Set<ScriptContextProvider> scriptContextProviders = exchange.getContext().getRegistry().findByType(ScriptContextProvider.class);
					if (CollectionTools.hasContent(scriptContextProviders)) {
						for (ScriptContextProvider scriptContextProvider : scriptContextProviders) {
							String variableName = scriptContextProvider.getVariableName();
							Object variableValue = scriptContextProvider.getProvider();
							if (variableValue != null && StringTools.hasContent(variableName) && engine != null) {
								engine.getBindings(ScriptContext.ENGINE_SCOPE).put(variableName, variableValue);
							}
						}
					}
				}

				if(engine != null) {
					// Rebound on every exchange; since engines are shared, this overwrites the
					// same names with the same loggers.
					engine.getBindings(ScriptContext.ENGINE_SCOPE).put("log", log);
					engine.getBindings(ScriptContext.ENGINE_SCOPE).put("logger", logger);
				}
				// A new HashMap, so the script works on its own map of properties and the exchange
				// changes only when setAllProperties writes them back.
				Map<String, Object> properties = new HashMap<>();
				properties.putAll(exchange.getAllProperties());
				Message customObject = new MessageImpl(exchange);
				customObject.setBody(exchange.getIn().getBody());
				customObject.setHeaders(exchange.getIn().getHeaders());
				Map<String, DataHandler> attachments = exchange.getMessage(AttachmentMessage.class).getAttachments();
				// A null attachment map is replaced by an empty one so the script always receives
				// a map.
				if(attachments == null)
				{
					attachments = new LinkedHashMap<>();
				}
				customObject.setAttachments(attachments);
				customObject.setProperties(properties);
				Map<String, Attachment> attachmentObjects = exchange.getMessage(AttachmentMessage.class)
				    .getAttachmentObjects();
				if(attachmentObjects == null)
				{
					attachmentObjects = new LinkedHashMap<>();
				}
				
				// The wrappers are built from what the message returns for its attachment objects.
				// Each wrapper's proxy therefore refers to an internal attachment created just
				// above.
				customObject.setAttachmentObjects(convertToInternalAttachments(attachmentObjects));
				customObject.setAttachmentWrapperObjects(createAttachmentWrapper(customObject.getAttachmentObjects()));
				Message result = null; 
				// MDC values are set before the pre-processors and the function run, so their log
				// lines carry the flow step, script name and bundle name.
				setLoggingDetails((String) exchange.getIn().getHeader("FlowStepDetail"),(String) exchange.getIn().getHeader(FlowName.Script.toString()),functionName,bundleName,scriptFileName);
				try
				{
					// Pre-processors may return a different message object, and that object is
					// what the function receives.
					customObject = ScriptPreProcessors.processAll(customObject);
					if(engine != null) {
						scriptLogger.debug("(IGWScriptProcessor)(ScriptExecution) Script executing with thread {} and engine instance {}", Thread.currentThread().getName(), engine);
						// Calls the named function with the message as its only argument. A return
						// value that is not a MessageImpl raises ClassCastException, which the
						// catch below handles like any other failure.
						result = (MessageImpl)((Invocable) engine).invokeFunction(functionName, customObject);
					}
					if(result != null) {
						result = ScriptPostProcessors.processAll(result);
						// Only the body is taken over; the out message's headers come from the
						// result's headers, copied one by one.
						exchange.getOut().setBody(result.getBody());
						if(result.getHeaders() != null){
							setAllHeaderValues(result.getHeaders(), exchange);
						}
						if(result.getProperties()!= null){
							setAllProperties(result.getProperties(), exchange);
						}
						// Order matters for equal keys: attachment objects converted from the wrappers
						// are added first, and the converted plain attachment objects added after them
						// replace those entries. Attachments the script removed from the DataHandler
						// map are dropped from both.
						setAllAttachments(result.getAttachments(), exchange);
						if(result.getAttachments() != null) {
							// retainAll on keySet views removes entries from the maps the getters
							// return, so wrappers and objects without a DataHandler entry are not
							// written back.
							result.getAttachmentWrapperObjects().keySet().retainAll(result.getAttachments().keySet());
							result.getAttachmentObjects().keySet().retainAll(result.getAttachments().keySet());
						}
						setAllAttachmentObjects(result.getAttachmentWrapperObjects(), exchange);
						setAttachmentObjects(convertToCamelAttachments(result.getAttachmentObjects()), exchange);
					} else {
						// No engine for the script type, or a function that returned no message:
						// the exchange fails instead of passing on unchanged.
						throw new Exception(engine == null ? "No script engine for script type " + scriptFileType
								: "Function " + functionName + " of " + scriptFileName + " returned no message");
					}
				}
				catch (Throwable t){
					// Clear the cached scripts after a failed execution
					if(FORCED_SCRIPT_CACHE_CLEAR || !CF_RUNTIME) {
						// Script collection
						if (bundleSymbolicName != null && compiledScriptProvider != null) {
							// For a collection script only the provider's cache is cleared; this
							// processor's own caches stay.
							scriptLogger.error("Clearing the script cache for script collection {}", bundleSymbolicName);
							compiledScriptProvider.clearCache();
						} else {
							// Inline Script
							scriptLogger.error("Clearing the script cache for IFlow After Exception.");
							// Clears every inline script cached by this instance, not just the
							// failing one, so the next exchange looks up and compiles each script
							// again.
							cache.clear();
							scriptURLMap.clear();
						}
					}

					// May return normally, with a ScriptException recorded on the exchange, or
					// throw; the caches above are already cleared either way.
					handleExceptions(exchange,t,scriptFileName,scriptFileType);
				}
			}
			// clear the script control headers
			clearHeaders(exchange);
		} finally {
			// Runs on success and on every exception, undoing the merged loader set by
			// getScriptEngine or setMergeClassLoader.
			Thread.currentThread().setContextClassLoader(currentClassLoader); // cleanup ctx classloader
		}
	}

	/**
	 * Handles a failure raised while executing the script.
	 * 
	 * @param exchange
	 * @param throwable
	 * @throws Exception
	 */
	private void handleExceptions(Exchange exchange,Throwable throwable,String scriptFileName,String scriptFileType) throws Exception{
		// For Groovy, invokeFunction throws NoSuchMethodException when the function is absent. The
		// class named in the message has its cached Groovy data removed and the exception is
		// rethrown. The type check is case-insensitive and tolerates a null type.
		if (!isCacheClearDisabled && "groovy".equalsIgnoreCase(scriptFileType) && throwable instanceof NoSuchMethodException) {
			scriptLogger.error("(IGWScriptProcessor)(handleExceptions) Caught NoSuchMethodException in script execution: {}", throwable.getMessage(), throwable);
			Class<?> problematicClass = ScriptProcessingUtils.getClassNameFromNoSuchMethodExceptionMessage(throwable.getMessage());
			scriptLogger.error("(IGWScriptProcessor)(handleExceptions) Attempting to clear cache of InvokerHelper for problematic class {}", problematicClass);
			removeFromCache(problematicClass);
			throw (Exception) throwable;
		}

		// A top-level GroovyCastException can name several classes; each one is removed from
		// InvokerHelper's cache before the exception is rethrown.
		if(!isCacheClearDisabled && "groovy".equalsIgnoreCase(scriptFileType) && throwable instanceof GroovyCastException) {
			scriptLogger.error("(IGWScriptProcessor)(handleExceptions) Caught GroovyCastException in script execution: {}", throwable.getMessage(), throwable);
			List<Class<?>> problematicClasses = ScriptProcessingUtils.getClassNameFromGroovyCastExceptionMessage(throwable.getMessage());
			for (Class<?> problematicClass : problematicClasses) {
				removeFromCache(problematicClass);
			}
			throw (Exception) throwable;
		}

		// Script exceptions are not rethrown. They are stored on the exchange, the out message is
		// refilled from the input, and process returns normally.
		if(throwable instanceof ScriptException){
			if("groovy".equalsIgnoreCase(scriptFileType))
			{
				//Clear cache for problematic classes when GroovyCastException has caused a script exception. This appears in the cause rather than top level message
				if(throwable.getCause() instanceof GroovyCastException) {
					scriptLogger.error("(IGWScriptProcessor)(handleExceptions) Caught Script Exception with cause GroovyCastException in script execution: {}", throwable.getMessage(), throwable);
					List<Class<?>> problematicClasses = ScriptProcessingUtils.getClassNameFromGroovyCastExceptionMessage(throwable.getMessage());
					for (Class<?> problematicClass : problematicClasses) {
						removeFromCache(problematicClass);
					}
				}

				scriptLogger.error("(IGWScriptProcessor)(handleExceptions) Clearing script cache because of script exception");
				StackTraceElement[] s = throwable.getCause().getStackTrace();
				int len = s.length;
				int lineNo=-1;
				for(int i=0;i<len;i++){
					boolean exists = s[i].toString().contains("groovy:") || s[i].toString().contains("gsh:");
					if (exists){						
						lineNo =  s[i].getLineNumber();
						break;
					}
				}
				// The original exception is stored first and stays when no script frame is found;
				// otherwise it is replaced by the wrapper that carries the line.
				exchange.setException(throwable);
				if (lineNo != -1){
					String message = throwable.getMessage().concat("@ line "+lineNo+" in "+scriptFileName);
					Exception exp = new Exception(message,throwable.getCause());
					ScriptException scriptException = new ScriptException(exp);
					exchange.setException(scriptException);
				}
				
			} else {
				exchange.setException(throwable);
			}		
			// The out message starts empty, so the input body, headers, properties and attachments
			// are copied over to keep the message unchanged after the failed script.
			exchange.getOut().setBody(exchange.getIn().getBody());
			setAllHeaderValues(exchange.getIn().getHeaders(), exchange);
			if(exchange.getProperties()!= null){
				// Writes the exchange's properties back onto the exchange; setAllProperties
				// iterates over a copy, so this does not modify the map it is iterating.
				setAllProperties(exchange.getProperties(), exchange);
			}
			setAllAttachments(exchange.getMessage(AttachmentMessage.class).getAttachments(), exchange);
		} else if(throwable instanceof Exception){
			scriptLogger.error("(IGWScriptProcessor)(handleExceptions) Exception caught in script execution: {}", throwable.getMessage(), throwable);
			// Other exceptions, including the "returned no message" one and ClassCastException,
			// are rethrown unchanged.
			throw (Exception)throwable;
		} else {
			scriptLogger.error("(IGWScriptProcessor)(handleExceptions) Error caught in script execution: {}", throwable.getMessage(), throwable);
			// Errors and other non-Exception throwables are rethrown as a plain Exception carrying
			// only the message, without the original cause or stack trace.
			throw new Exception(throwable.getMessage());
		}
	}

	/**
	 * A null class, for example when no class could be read from the message, is ignored.
	 */
	private void removeFromCache(Class<?> problematicClass) {
		if (problematicClass != null) {
			// Removals done here are serialized on InvokerHelper.class; removeClass drops Groovy's
			// cached meta-class data so it is rebuilt on next use.
			synchronized(InvokerHelper.class) {
				scriptLogger.error("(IGWScriptProcessor)(handleExceptions) Clearing cache for class: {}", problematicClass.getName());
				InvokerHelper.removeClass(problematicClass);
				scriptLogger.error("(IGWScriptProcessor)(handleExceptions) Cache cleared for class: {}", problematicClass.getName());
			}
		}
	}
	private String getHeaderValue(String headerName, String legacyHeaderName, Exchange exchange) {
		String headerValue = null;
		// The value is converted to String by Camel. When both names are set the prefixed one
		// wins; when neither is set the result is null.
		if (exchange.getIn().getHeader(headerName, String.class) != null) {
			headerValue = exchange.getIn().getHeader(headerName, String.class);
		} else {
			headerValue = exchange.getIn().getHeader(legacyHeaderName, String.class);
		}
		return headerValue;
	}

	/**
	 * Runs on the in message and the current message, since these differ once getOut has been
	 * used. The function-name headers are set to null while the others are removed.
	 */
	private void clearHeaders(Exchange exchange) {
		// clear all headers
		exchange.getIn().setHeader(FUNCTION_NAME, null);
		exchange.getMessage().setHeader(FUNCTION_NAME, null);
		exchange.getIn().setHeader(SAP_FUNCTION_NAME, null);
		exchange.getMessage().setHeader(SAP_FUNCTION_NAME, null);
		exchange.getIn().removeHeader(SCRIPT_FILE);
		exchange.getMessage().removeHeader(SCRIPT_FILE);
		exchange.getIn().removeHeader(SAP_SCRIPT_FILE);
		exchange.getMessage().removeHeader(SAP_SCRIPT_FILE);
		exchange.getIn().removeHeader(SCRIPT_FILE_TYPE);
		exchange.getMessage().removeHeader(SCRIPT_FILE_TYPE);
		exchange.getIn().removeHeader(SAP_SCRIPT_FILE_TYPE);
		exchange.getMessage().removeHeader(SAP_SCRIPT_FILE_TYPE);
		exchange.getIn().removeHeader(SCRIPT_BUNDLE_ID);
		exchange.getMessage().removeHeader(SCRIPT_BUNDLE_ID);
		exchange.getIn().removeHeader(SAP_SCRIPT_BUNDLE_ID);
		exchange.getMessage().removeHeader(SAP_SCRIPT_BUNDLE_ID);
	}

	/**
	 * Converts camel internal Attachment object to Camel Attachment Object.
	 * 
	 * @param attachmentObjects
	 * @return
	 */
	private Map<String, Attachment> convertToCamelAttachments(Map<String, org.apache.camel.Attachment> attachmentObjects) {
		// A LinkedHashMap keeps the input order. Null or empty input gives an empty map, never
		// null.
		Map<String, Attachment> camelAttachmentObjects = new LinkedHashMap<>();

		if (attachmentObjects != null && attachmentObjects.size() > 0) {
			for (Map.Entry<String, org.apache.camel.Attachment> attachment : attachmentObjects.entrySet()) {
				org.apache.camel.Attachment attachmentValue = attachment
				    .getValue();
				DefaultAttachment camelDefaultAttachment = convertToCamelAttachment(attachmentValue);
				camelAttachmentObjects.put(attachment.getKey(), camelDefaultAttachment);
			}
		}
		return camelAttachmentObjects;
	}

	private DefaultAttachment convertToCamelAttachment(org.apache.camel.Attachment attachmentValue) {
		// Reuses the same DataHandler and copies headers by name, reading each one as a single
		// string value.
		DefaultAttachment camelDefaultAttachment = new DefaultAttachment(attachmentValue.getDataHandler());

		Collection<String> headerNames = attachmentValue.getHeaderNames();
		for (String headerName : headerNames) {
			String headerValue = attachmentValue.getHeader(headerName);
			camelDefaultAttachment.setHeader(headerName, headerValue);
		}
		return camelDefaultAttachment;
	}

	/**
	 * Converts Camel Attachment object to camel internal Attachment Object.
	 * 
	 * @param attachmentObjects
	 * @return
	 */
	private Map<String, org.apache.camel.Attachment> convertToInternalAttachments(
			Map<String, Attachment> attachmentObjects) {
		// Produces the attachment type the script's Message API works with, keeping the key order;
		// null or empty input gives an empty map.
		Map<String, org.apache.camel.Attachment> newAttachmentObjects = new LinkedHashMap<String, org.apache.camel.Attachment>();

		if (attachmentObjects != null && attachmentObjects.size() > 0) {
			for (Map.Entry<String, Attachment> attachment : attachmentObjects
			    .entrySet()) {
				Attachment attachmentValue = attachment.getValue();
				org.apache.camel.impl.DefaultAttachment wrapper = convertToInternalAttachment(attachmentValue);
				newAttachmentObjects.put(attachment.getKey(), wrapper);
			}
		}
		return newAttachmentObjects;
	}

	private org.apache.camel.impl.DefaultAttachment convertToInternalAttachment(Attachment attachmentValue) {
		org.apache.camel.impl.DefaultAttachment wrapper = new org.apache.camel.impl.DefaultAttachment(attachmentValue
		    .getDataHandler());

		Collection<String> headerNames = attachmentValue.getHeaderNames();
		for (String headerName : headerNames) {
			String headerValue = attachmentValue.getHeader(headerName);
			wrapper.setHeader(headerName, headerValue);
		}
		return wrapper;
	}

	/**
	 * Converts Camel INternal Attachment Object to AttachmentWrapper Object.
	 * 
	 * @param attachmentObjects
	 * @return
	 */
	private Map<String, AttachmentWrapper> createAttachmentWrapper(
			Map<String, org.apache.camel.Attachment> attachmentObjects) {
		// The cast requires each value to be an org.apache.camel.impl.DefaultAttachment, which
		// holds for maps built by convertToInternalAttachments.
		Map<String, AttachmentWrapper> newAttachmentObjects = new LinkedHashMap<String, AttachmentWrapper>();

		if (attachmentObjects != null && attachmentObjects.size() > 0) {
			for (Map.Entry<String, org.apache.camel.Attachment> attachment : attachmentObjects.entrySet()) {
				AttachmentWrapper wrapper = new AttachmentWrapper(attachment.getValue().getDataHandler());
				wrapper.__setProxy((org.apache.camel.impl.DefaultAttachment) attachment.getValue());
				newAttachmentObjects.put(attachment.getKey(), wrapper);
			}
		}
		return newAttachmentObjects;
	}
	private void setLoggingDetails(String flowStepDetail, String flowName, String functionName,String bundleName,String scriptFileName) {
		// A null or empty FlowStepDetail header falls back to the function name, for example
		// "processData". The script-name key falls back to the file name in the same way.
		if (flowStepDetail != null && !flowStepDetail.isEmpty())
		{
			MDC.put("FlowStepDetail", flowStepDetail);
		}
		else
		{
			MDC.put("FlowStepDetail", functionName);
		}
		if (flowName != null && !flowName.isEmpty())
		{
			MDC.put(FlowName.Script.toString(), flowName);
		}
		else
		{
			MDC.put(FlowName.Script.toString(), scriptFileName);
		}
		// MDC is per thread and these keys are not removed here, so they stay on the thread after
		// the exchange.
		MDC.put(ScriptingSubsystem.FlowName.toString(), bundleName);
		
	}
	/**
	 * Sets the merged class loader as context class loader and returns the engine for the script type.
	 * 
	 * @param bundleClassLoader
	 * @param scriptFileType
	 * @return
	 */
	private ScriptEngine getScriptEngine(ClassLoader bundleClassLoader,String scriptFileType, String bundleSymbolicName) {
		// With no engine manager for the type, the context loader is left unchanged and null is
		// returned.
		MergeClassLoaders joincl = null;
		EngineScriptManager engineScriptManager = EngineScriptManagerFacade
		    .getEngineScriptManagerByScriptType(scriptFileType);
		if (engineScriptManager != null) {
			joincl = engineScriptManager.getMergeClassLoaders(bundleClassLoader, bundleSymbolicName);
			scriptLogger.debug("(getScriptEngine) Merging script engine class loader and bundle class loader {} for the execution of bundle {}", bundleClassLoader, bundleSymbolicName);
			Thread.currentThread().setContextClassLoader(joincl);
		}

		ScriptEngine engine = null;
		if(engineScriptManager != null)
		{
			engine = engineScriptManager.getEngineByName();
		}
		return engine;
	}

	/**
	 * This method check for scriptFileType and call merge classloader and sets the
	 * required context classloader so that scripts uses the same classloader for
	 * the execution
	 * 
	 * @param bundleClassLoader
	 * @param scriptFileType
	 */
	private void setMergeClassLoader(ClassLoader bundleClassLoader,String scriptFileType, String bundleSymbolicName) {
		// Same loader switch as getScriptEngine, without creating an engine; used when an engine
		// already exists from a compiled script.
		EngineScriptManager engineScriptManager = EngineScriptManagerFacade
				.getEngineScriptManagerByScriptType(scriptFileType);
		if (engineScriptManager != null) {
			MergeClassLoaders joincl = engineScriptManager.getMergeClassLoaders(bundleClassLoader, bundleSymbolicName);
			scriptLogger.debug("(setMergeClassLoader) Merging script engine class loader and bundle class loader {} for the execution of bundle {}", bundleClassLoader, bundleSymbolicName);
			Thread.currentThread().setContextClassLoader(joincl);
		}
	}

	private void setAllProperties(Map<String,Object> properties, Exchange exchange) {
		// Iterates over a copy so that passing the exchange's own property map, as
		// handleExceptions does, cannot modify the map being iterated. Keys missing from the map
		// stay on the exchange; nothing is removed.
		Map<String,Object> propertiesCopy = new HashMap<String,Object>(properties);
		Set<String> set = propertiesCopy.keySet();
		Iterator itr = set.iterator();
		while (itr.hasNext()) {
			String keyName = (String) itr.next();
			if (CAMEL_INTERNAL_PROPERTIES.contains(keyName)) {
				exchange.setProperty(ExchangePropertyKey.asExchangePropertyKey(keyName), propertiesCopy.get(keyName));
			} else {
				exchange.setProperty(keyName, propertiesCopy.get(keyName));
			}
		}
	}
	/**
	 * A null map is ignored. Each header is written to the out message, reading values from the
	 * original map with keys from the copy.
	 */
	private void setAllHeaderValues(Map<String,Object> headers, Exchange exchange) {
		if(headers != null)
		{
			HashMap<String,Object> headersCopy = new HashMap<String,Object>(headers);
			Set set = headersCopy.keySet();
			Iterator itr = set.iterator();
			while (itr.hasNext()) {
				String headerName = (String)itr.next();
				Object headerValue = headers.get(headerName);
				exchange.getOut().setHeader(headerName, headerValue);
			}
		}
	}
	/**
	 * Replaces the whole DataHandler map; null leaves the exchange's attachments untouched.
	 */
	private void setAllAttachments(Map<String,DataHandler> attachments, Exchange exchange) {
		if(attachments != null)
		{
			exchange.getMessage(AttachmentMessage.class).setAttachments(attachments);			
		}
	}
	private void setAllAttachmentObjects(Map<String,AttachmentWrapper> attachmentObjects, Exchange exchange) {
		// When a map already exists, entries are added and replace equal keys; otherwise a new map
		// is set. Each wrapper's proxy is converted to a Camel DefaultAttachment.
		if(exchange.getMessage(AttachmentMessage.class).getAttachmentObjects()!=null)
		{
			for (Map.Entry<String,AttachmentWrapper> entry : attachmentObjects.entrySet()) {
				exchange.getMessage(AttachmentMessage.class).addAttachmentObject(entry.getKey(), convertToCamelAttachment(entry.getValue().__getProxy()));
			}	
		} else {
			Map<String,Attachment> attachments = new HashMap<>();
			for (Map.Entry<String,AttachmentWrapper> entry : attachmentObjects.entrySet()) {
				attachments.put(entry.getKey(), convertToCamelAttachment(entry.getValue().__getProxy()));
			}	
			exchange.getMessage(AttachmentMessage.class).setAttachmentObjects(attachments);
		}
		
	}
	private void setAttachmentObjects(Map<String, Attachment> attachmentObjects, Exchange exchange) {
		// Null or empty input leaves the exchange unchanged, so an empty map cannot replace
		// attachment objects set by setAllAttachmentObjects.
		if(attachmentObjects != null && !attachmentObjects.isEmpty())
		{
			if(exchange.getMessage(AttachmentMessage.class).getAttachmentObjects() != null) {
				for (Map.Entry<String, Attachment> entry : attachmentObjects.entrySet()) {
					exchange.getMessage(AttachmentMessage.class).addAttachmentObject(entry.getKey(), entry.getValue());
				}	
			} else {
				exchange.getMessage(AttachmentMessage.class).setAttachmentObjects(attachmentObjects);
			}
		}
	}
}
