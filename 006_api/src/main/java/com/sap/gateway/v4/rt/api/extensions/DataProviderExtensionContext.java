package com.sap.gateway.v4.rt.api.extensions;

import java.util.Map;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.server.api.deserializer.DeserializerResult;

/**
 * Context given to data provider extensions. It adds the deserialized request body, the result of
 * the default provider, and setters through which the extension hands back its own entity,
 * collection or other result.
 */
public interface DataProviderExtensionContext extends ExtensionContext {
    /**
     * Return deserializer result from incoming request.
     *
     * @return deserializer result
     */
    DeserializerResult getDeserializerResult();

    /**
     * Perform default and return default data provider result.
     *
     * @return default data provider result
     */
    DataProviderResult getPerformDefaultResult();

    /**
     * Save incoming entity, handled internally
     *
     * @param entity saved entity
     */
    void setResultEntity(Entity entity);

    /**
     * Save incoming entity collection, handled internally
     *
     * @param entities saved entity collection
     */
    void setResultEntityCollection(EntityCollection entities);

    /**
     * Save other results, handled internally
     *
     * @param o saved results
     */
    void setResult(Object o);

    /**
     * Mark incoming entity as read entity
     */
    void setEntityToBeRead();

    /**
     * Mark incoming entity as read entity
     *
     * @param keys key-value pairs of the read entity to find it after calling a callback
     */
    void setEntityToBeRead(Map<String, String> keys);
}
