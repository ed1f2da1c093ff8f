/*
 * Collects extension methods from annotated classes into lookup tables and hands them out by
 * request type and entity set, by batch type, by operation name, or as a list for metadata. One
 * registry exists per name; the nested holder creates it lazily and shares it afterwards.
 * registerExtension reflects over a class's declared methods and sends each recognised annotation
 * to a type-specific register method. Each of those filters by service name, creates an instance
 * of the class, resolves clashes with earlier registrations and checks the method signature before
 * storing an ExtensionHolder. The get and is...Registered methods read the same maps by rebuilding
 * the same keys.
 */
package com.sap.gateway.v4.rt.core.extensions;

import com.sap.gateway.v4.rt.api.extensions.BatchExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.DataProviderExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.ExtendBatchProcessor;
import com.sap.gateway.v4.rt.api.extensions.ExtendDataProvider;
import com.sap.gateway.v4.rt.api.extensions.ExtendMetadata;
import com.sap.gateway.v4.rt.api.extensions.ExtendProcessor;
import com.sap.gateway.v4.rt.api.extensions.ExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.ExtensionHolder;
import com.sap.gateway.v4.rt.api.extensions.ExtensionRegistry;
import com.sap.gateway.v4.rt.api.extensions.ProcessorExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.RequestType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtensionRegistryImpl implements ExtensionRegistry {
	
	/**
	 * Name this registry answers for; null makes it accept extensions for any service name.
	 */
	private final String registryName;
	/**
	 * When true, extensions with an empty service name are rejected unless the registry name is
	 * null; see isValidServicename.
	 */
	private final boolean strictServiceNameResolution;
	
	/**
	 * Shared cache of registries keyed by name, including the null name used by the getInstance
	 * variants that take no name.
	 */
	private static class Holder {
		private static final Map<String, ExtensionRegistry> REGISTRY_INSTANCES = Collections.synchronizedMap(new HashMap<>());
		/**
		 * The first lookup skips locking. On a miss it locks the synchronized map's own monitor
		 * and checks again, so two threads asking for the same new name get one instance. The
		 * strict flag only matters for the call that creates the entry: a later call with the same
		 * name and a different flag gets the existing registry unchanged.
		 */
		public static ExtensionRegistry getInstance(String name, boolean strictServiceNameResolution) {
			ExtensionRegistry er = REGISTRY_INSTANCES.get(name);
			if (er == null) {
				synchronized(REGISTRY_INSTANCES) {
					if (!REGISTRY_INSTANCES.containsKey(name)) {
						er = new ExtensionRegistryImpl(name, strictServiceNameResolution);
						REGISTRY_INSTANCES.put(name, er);
						return er;
					} else {
						return REGISTRY_INSTANCES.get(name);
					}
				}
			} else {
				return er;
			}
		}
	}

	/**
	 * Keyed by entity set and request type name, as built by createExtensionId.
	 */
	private final Map<String,ExtensionHolder> processorExtensions  = new HashMap<>();
	/**
	 * Keyed by the annotation's BatchType name, e.g. CHANGESET, while the stored holder carries
	 * the mapped type BATCH_CHANGESET.
	 */
	private final Map<String,ExtensionHolder> batchProcessorExtensions  = new HashMap<>();
	private final Map<String,ExtensionHolder> dataProviderExtensions  = new HashMap<>();
	/**
	 * Not deduplicated: every accepted ExtendMetadata method is appended in the order it is found.
	 */
	private final List<ExtensionHolder>  metadataExtensions = new ArrayList<>();
	/**
	 * Keyed only by operation name, so at most one extension per operation.
	 */
	private final Map<String,ExtensionHolder> customOperationsExtensions = new HashMap<>();
	
	private final static String SEP = "_";

	/**
	 * Package-private; other code obtains instances through the getInstance methods, which keep
	 * the per-name cache.
	 */
	ExtensionRegistryImpl(String registryName, boolean strictServiceNameResolution) {
		this.registryName = registryName;
		this.strictServiceNameResolution = strictServiceNameResolution;
	}

	/**
	 * Looks up the null-named registry, which accepts every service name; if it does not exist
	 * yet, it is created non-strict.
	 */
	public static ExtensionRegistry getInstance() {
		return ExtensionRegistryImpl.getInstance(null);
	}

	/**
	 * Null-named registry; the flag applies only if this call creates it.
	 */
	public static ExtensionRegistry getInstance(boolean strictServiceNameResolution) {
		return ExtensionRegistryImpl.getInstance(null, strictServiceNameResolution);
	}

	public static ExtensionRegistry getInstance(String name) {
		return ExtensionRegistryImpl.getInstance(name, false);
	}

	public static ExtensionRegistry getInstance(String name, boolean strictServiceNameResolution) {
		return Holder.getInstance(name, strictServiceNameResolution);
	}
	
	@Override
	public void registerExtensions(List<Class<?>> clazzes) {
		clazzes.forEach(this::registerExtension);
	}

	/**
	 * A method carrying several recognised annotations is registered once per annotation, and each
	 * registration creates its own instance of clazz via newInstance, so the class needs an
	 * accessible no-argument constructor. A reflective failure is printed and ends processing of
	 * the remaining methods of this class. The RuntimeExceptions for duplicate keys or bad
	 * signatures propagate to the caller.
	 */
	public void registerExtension(Class<?> clazz) {
		try {
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.getDeclaredAnnotations().length != 0) {
					for (Annotation annotation : method.getDeclaredAnnotations()) {
						if(annotation instanceof ExtendProcessor) {
						
							registerProcessorExtension(clazz, method, (ExtendProcessor) annotation);
						} 
						else if(annotation instanceof ExtendDataProvider) {
							// A non-empty operationName turns the method into a custom operation
							// extension keyed by that name alone; entitySet and requestTypes are
							// not read on that path.
							if (((ExtendDataProvider) annotation).operationName().isEmpty()) {
								registerDataProviderExtension(clazz, method, (ExtendDataProvider) annotation);
							} else {
								registerOperationExtension(clazz, method, (ExtendDataProvider) annotation);
							}
						}
						else if(annotation instanceof ExtendBatchProcessor) {
							registerBatchProcessorExtension(clazz, method, (ExtendBatchProcessor) annotation);
						} else if(annotation instanceof ExtendMetadata) {
							registerMetadataExtension(clazz, method, (ExtendMetadata) annotation);
						}
										
					}
				}
			}
		} catch (InstantiationException | IllegalAccessException | SecurityException e1) {
			e1.printStackTrace();
		} 
	}

	/**
	 * One holder per batch type: the key is the annotation's type name, so a service-specific and
	 * a generic extension for CHANGESET compete under the rules in notYetRegistered.
	 */
	private void registerBatchProcessorExtension(Class<?> clazz, Method method, ExtendBatchProcessor extension)
			throws IllegalAccessException, InstantiationException {
		if (isValidServicename(extension.servicename())) {
			Object instance = clazz.newInstance();
			String extensionId = extension.type().name();
			ExtensionHolder.ExtensionType type = map(extension.type());
			if (notYetRegistered(batchProcessorExtensions, extensionId, extension.servicename())) {
				validateMethod(method, BatchExtensionContext.class);
				batchProcessorExtensions.put(extensionId,
						new ExtensionHolderImpl(type, extension.servicename(), type.name(), instance, method));
			}
		}
	}

	/**
	 * Decides what happens when a key is already taken, by comparing service names. A free key
	 * registers, and the same service name twice throws. A stored generic (empty-name) holder is
	 * replaced by the new one, while a new generic one is ignored if a specific one is stored, so
	 * the specific one wins whatever the registration order. Two different non-empty names throw.
	 * Example: with "Orders_X" held by service "S", a new "" registration returns false, while one
	 * for "T" throws.
	 */
	private boolean notYetRegistered(Map<String, ExtensionHolder> extensionHolders, 
			String extensionId, String servicename) {
		
		ExtensionHolder extHolder = extensionHolders.get(extensionId);
		if (extHolder == null) {
			return true;
		} else if (servicename.equals(extHolder.getServiceName())) {
			throw new RuntimeException("Found already registered extension method for unique key: "+extensionId);
		} else if (extHolder.getServiceName().isEmpty()) {
			return true;
		} else if (servicename.isEmpty()) {
			return false;
		} else {
			throw new RuntimeException("Invalid service name(s) for already registered extension method "
					+ "for unique key: "+extensionId+". "
					+ "New name '"+servicename+"' and registered name '"+extHolder.getServiceName()+"'.");
		}
	}

	/**
	 * Example with registry name "A": strict accepts only "A"; non-strict accepts "A" and the
	 * empty name; both reject "B".
	 */
	private boolean isValidServicename(String servicename) {
		if (strictServiceNameResolution) {
			return registryName == null || registryName.equals(servicename);
		} else {
			return registryName == null || servicename.isEmpty() || registryName.equals(servicename);
		}
	}

	/**
	 * Accepts only a void method with exactly one parameter, whose declared type is a supertype of
	 * contextClass or is ExtensionContext itself. Object is excluded explicitly even though it
	 * would be assignable. The method is later called with a single context argument, so any other
	 * shape is rejected here at registration.
	 */
	private void validateMethod(Method method, Class<?> contextClass) {
		if (method.getReturnType() == void.class) {
			Parameter[] parameters = method.getParameters();
			if (parameters.length == 1) {
				Class<?> type = parameters[0].getType();
				if (type != Object.class && (type.isAssignableFrom(contextClass) || type == ExtensionContext.class)) {
					return;
				} 
			}
		}
		throw new RuntimeException("Method does not fit to context class "+contextClass.getName());
	}


	/**
	 * Only two BatchType constants are handled; any other reaches the default and throws.
	 */
	private ExtensionHolder.ExtensionType map(ExtendBatchProcessor.BatchType type) {
		switch (type) {
		case BATCH:
			return ExtensionHolder.ExtensionType.BATCH;
		case CHANGESET:
			return ExtensionHolder.ExtensionType.BATCH_CHANGESET;
		default:
			throw new RuntimeException("No suitable mapping found for type: "+type);
		}
	}

	private void registerProcessorExtension(Class<?> clazz, Method method, 
				ExtendProcessor extension) throws InstantiationException, IllegalAccessException {
		
		if (isValidServicename(extension.servicename())) {
			Object instance = clazz.newInstance();
			// Registers one holder for each pair of request type and entity set, all sharing one
			// instance and method: two request types and three entity sets give six keys. Each
			// pair is checked on its own, so a clash on one pair can throw after earlier pairs
			// were already stored.
			Arrays.stream(extension.requestTypes())
			.forEach( type -> {
				Arrays.stream(extension.entitySet())
					.forEach( entityset -> {
						String extId = createExtensionId(type, entityset);
						if (notYetRegistered(processorExtensions, extId, extension.servicename())) {
							validateMethod(method, ProcessorExtensionContext.class);
							processorExtensions.put(extId,
									new ExtensionHolderImpl(mapType(type), extension.servicename(), 
											entityset, instance, method));
						}	
					});
			});
		}
	}

	/**
	 * Same pairing as processor extensions, but stored in the data provider map and validated
	 * against DataProviderExtensionContext; the annotation attribute here is serviceName.
	 */
	private void registerDataProviderExtension(Class<?> clazz, Method method, 
			ExtendDataProvider extension) throws InstantiationException, IllegalAccessException {
		
		if (isValidServicename(extension.serviceName())) {
			Object instance = clazz.newInstance();
			Arrays.stream(extension.requestTypes())
				.forEach( type -> {
					Arrays.stream(extension.entitySet())
						.forEach( entityset -> {
							String extId = createExtensionId(type, entityset);
							if (notYetRegistered(dataProviderExtensions, extId, extension.serviceName())) {
								validateMethod(method, DataProviderExtensionContext.class);
								dataProviderExtensions.put(extId,
										new ExtensionHolderImpl(mapType(type), extension.serviceName(), 
												entityset, instance, method));
							}	
						});
				});
		}
	}

	/**
	 * The service name also fills the holder's name field; no clash or signature check is made for
	 * metadata extensions.
	 */
	private void registerMetadataExtension(Class<?> clazz, Method method, ExtendMetadata extension) throws InstantiationException, IllegalAccessException {
		if (isValidServicename(extension.serviceName())) {
			Object instance = clazz.newInstance();
			metadataExtensions.add(new ExtensionHolderImpl(ExtensionHolder.ExtensionType.METADATA, extension.serviceName(), extension.serviceName(), instance, method));
		}
	}

	/**
	 * Validated against DataProviderExtensionContext like data provider extensions, but stored
	 * under the operation name only.
	 */
	private void registerOperationExtension(Class<?> clazz, Method method, ExtendDataProvider extension) throws InstantiationException, IllegalAccessException {
		if (isValidServicename(extension.serviceName())) {
			Object instance = clazz.newInstance();
			String operationName = extension.operationName();
			if (notYetRegistered(customOperationsExtensions, operationName, extension.serviceName())) {
				validateMethod(method, DataProviderExtensionContext.class);
				customOperationsExtensions.put(operationName, new ExtensionHolderImpl(ExtensionHolder.ExtensionType.CUSTOMOPERATION,
						extension.serviceName(), operationName, instance, method));
			}
		}
	}

	/**
	 * Entity set "Orders" with a request type constant named X yields "Orders_X"; registration and
	 * every lookup build keys through this method, so they match.
	 */
	private String createExtensionId(RequestType requestType, String entitySetName) {
		return entitySetName+SEP+requestType.name();
	}

	/**
	 * Relies on ExtensionType having a constant with the same name as each RequestType used;
	 * otherwise valueOf throws IllegalArgumentException during registration.
	 */
	private ExtensionHolder.ExtensionType mapType(RequestType type) {
		return ExtensionHolder.ExtensionType.valueOf(type.name());
	}

	@Override
	public boolean isExtensionRegistered(RequestType requestType, String entitySetName) {
		return this.processorExtensions.containsKey(createExtensionId(requestType, entitySetName));
	}

	@Override
	public ExtensionHolder getExtension(RequestType requestType, String entitySetName) {
		return this.processorExtensions.get(createExtensionId(requestType, entitySetName));
	}

	/**
	 * Looks up by BatchType name, the same key used at registration.
	 */
	@Override
	public boolean isBatchExtensionRegistered(ExtendBatchProcessor.BatchType type) {
		return this.batchProcessorExtensions.containsKey(type.name());
	}

	@Override
	public ExtensionHolder getBatchExtension(ExtendBatchProcessor.BatchType type) {
		return this.batchProcessorExtensions.get(type.name());
	}
	
	@Override
	public ExtensionHolder getDataProviderExtension(RequestType requestType, String entitySetName) {
		return this.dataProviderExtensions.get(createExtensionId(requestType, entitySetName));
	}

	@Override
	public boolean isDataProviderExtensionRegistered(RequestType requestType, String entitySetName) {
		return this.dataProviderExtensions.containsKey(createExtensionId(requestType, entitySetName));
	}
	
	public boolean processorExtensionsRegistered() {
		// Batch and change-set extensions run in the extension processor too.
		return !(processorExtensions.isEmpty() && batchProcessorExtensions.isEmpty());
	}
	/**
	 * True if either plain data provider extensions or custom operation extensions exist.
	 */
	@Override
	public boolean dataProviderExtensionsRegistered() {
		return !(dataProviderExtensions.isEmpty() && customOperationsExtensions.isEmpty());
	}

	/**
	 * Returns the internal list itself, so changes made by the caller affect this registry.
	 */
	public List<ExtensionHolder> getMetadataExtension() {
		return metadataExtensions;
	}

	@Override
	public ExtensionHolder getCustomExtension(String operationName) {
		return customOperationsExtensions.get(operationName);
	}

	@Override
	public boolean isCustomExtensionRegistered(String operationName) {
		return customOperationsExtensions.containsKey(operationName);
	}


}
