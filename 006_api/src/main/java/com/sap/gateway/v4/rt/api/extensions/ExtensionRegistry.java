/*
 * Registers extension classes, either one at a time or as a list. It looks them up by request type
 * and entity set, by batch type, or by operation name. Each single-holder lookup has a matching
 * is-registered check, while metadata lookups return a list. Two further flags report whether any
 * processor or data provider extensions are registered.
 */
package com.sap.gateway.v4.rt.api.extensions;

import java.util.List;

public interface ExtensionRegistry {
    void registerExtensions(List<Class<?>> extensionClazzList);

    void registerExtension(Class<?> extensionClazz);

    boolean isExtensionRegistered(RequestType requestType, String entitySetName);

    ExtensionHolder getExtension(RequestType requestType, String entitySetName);

    boolean isBatchExtensionRegistered(ExtendBatchProcessor.BatchType type);

    ExtensionHolder getBatchExtension(ExtendBatchProcessor.BatchType type);

    boolean isDataProviderExtensionRegistered(RequestType requestType, String entitySetName);

    ExtensionHolder getDataProviderExtension(RequestType requestType, String entitySetName);

    List<ExtensionHolder> getMetadataExtension();

    ExtensionHolder getCustomExtension(String operationname);

    boolean processorExtensionsRegistered();

    boolean dataProviderExtensionsRegistered();

    boolean isCustomExtensionRegistered(String operationName);
}
