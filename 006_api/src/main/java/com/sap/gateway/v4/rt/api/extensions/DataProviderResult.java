/*
 * Contract for a data provider's outcome. Availability flags guard reads of the generic result or
 * the single entity. Setters fill in an entity, a collection or a plain result. Typed getters
 * return entity and collection read results and an entity iterator.
 */
package com.sap.gateway.v4.rt.api.extensions;

import com.sap.gateway.v4.rt.api.ReadEntityCollectionIteratorResultType;
import com.sap.gateway.v4.rt.api.ReadEntityCollectionResultType;
import com.sap.gateway.v4.rt.api.ReadEntityResultType;

import java.util.Map;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;

public interface DataProviderResult {
    boolean isResultAvailable();

    boolean isEntityAvailable();

    Object getResult();

    Entity getEntity();

    ReadEntityResultType getReadEntityResult();

    ReadEntityCollectionResultType getReadEntityCollectionResult();

    /**
     * Keys that identify an entity, held as string name and value pairs.
     */
    void setKeys(Map<String, String> keys);

    Map<String, String> getKeys();

    void handleResponse();

    boolean handleResponseEnabled();

    void setEntity(Entity entity);

    void setResult(Object result);

    void setEntityCollection(EntityCollection entityCollection);

    ReadEntityCollectionIteratorResultType getEntityIterator();
}
