package com.sap.gateway.v4.rt.core.extensions;

import com.sap.gateway.v4.rt.api.ReadEntityCollectionIteratorResultType;
import com.sap.gateway.v4.rt.api.ReadEntityCollectionResultType;
import com.sap.gateway.v4.rt.api.ReadEntityResultType;
import com.sap.gateway.v4.rt.api.extensions.DataProviderResult;

import java.util.Iterator;
import java.util.Map;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.EntityIterator;

/**
 * Basic implementation of {@link DataProviderResult }
 * as wrapper of the underlying Data provider result.
 */
public class DataProviderResultImpl implements DataProviderResult {
    /**
     * Can be an Entity, an EntityCollection, a ReadEntityResultType, or any object passed to
     * setResult. Typed getters return null for types they don't handle.
     */
    private Object result;
    private boolean handleResponse = false;
    private Map<String, String> keys = null;

    public DataProviderResultImpl(Object result) {
        this.result = result;
    }

    /**
    * Checks whether data is available.
    * @return {@code true} if data is available
    */
    public boolean isResultAvailable() {
        // True for any non-null value, even one that no typed getter recognizes.
        return result != null;
    }

    /**
     * Checks whether an entity is available.
     * @return {@code true} if entity data is available
     */
    public boolean isEntityAvailable() {
       // Also true for a ReadEntityResultType whose entity is non-null.
       return getEntity() != null;
    }

    /**
     * Returns the result in its raw data type depending on the result
     * data type.
     * @return result
     */
    @Override
    public Object getResult() {
        return this.result;
    }

    /**
     * Returns result as {@link ReadEntityResultType }.
     * @return result
     */
    @Override
    public ReadEntityResultType getReadEntityResult() {
        if (result instanceof ReadEntityResultType) {
            return (ReadEntityResultType) result;
        } else if (result instanceof Entity) {
            // A bare Entity is wrapped with all six flags true. Each call creates a new wrapper.
            return new ReadEntityResultType((Entity) result, true, true, true, true, true, true);
        }
        return null;
    }

    /**
     * Returns result as {@link ReadEntityCollectionResultType }.
     * @return result
     */
    @Override
    public ReadEntityCollectionResultType getReadEntityCollectionResult() {
        // Only a raw EntityCollection is recognized. Any other stored type, including a
        // ReadEntityCollectionResultType, yields null.
        if (result instanceof EntityCollection) {
            return new ReadEntityCollectionResultType((EntityCollection) result, true, true, true, true, true, true);
        }
        return null;
    }

    /**
     * Returns the result as {@link Entity } if the result is
     * an {@link Entity } or of type {@link ReadEntityResultType }
     * @return instance of {@link Entity }
     */
    @Override
    public Entity getEntity() {
        if (result != null && result instanceof Entity) {
            return (Entity) result;
        } else if (result != null && result instanceof ReadEntityResultType) {
            return ((ReadEntityResultType) result).getEntity();
        }
        return null;
    }

    /**
     * Setter for the entity keys of a "read entity" result
     * @param keys keys
     */
    @Override
    public void setKeys(Map<String, String> keys) {
        this.keys = keys;
    }

    @Override
    public Map<String, String> getKeys() {
        return this.keys;
    }

    @Override
    public void handleResponse() {
        this.handleResponse = true;
    }

    @Override
    public boolean handleResponseEnabled() {
        return this.handleResponse;
    }

    /**
     * All setters replace the same field, so setting an entity discards a previously set
     * collection and vice versa. Keys and the response flag are unaffected.
     */
    @Override
    public void setEntity(Entity result) {
        this.result = result;
    }

    @Override
    public void setEntityCollection(EntityCollection result) {
        this.result = result;
    }

    @Override
    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * The iterator is taken once, when the wrapper is built, and only hasNext and next are
     * exposed.
     */
    private EntityIterator wrapAsIterator(EntityCollection collection) {
        Iterator<Entity> it = collection.iterator();

        return new EntityIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Entity next() {
                return it.next();
            }
        };
    }

    @Override
      public ReadEntityCollectionIteratorResultType getEntityIterator() {
        // Like getReadEntityCollectionResult, this supports only a raw EntityCollection. Each call
        // starts a fresh iteration.
        if (result instanceof EntityCollection) {
            return new ReadEntityCollectionIteratorResultType(wrapAsIterator((EntityCollection) result),
                    true, true, true, true, true, true);
        }
        return null;
    }
}
