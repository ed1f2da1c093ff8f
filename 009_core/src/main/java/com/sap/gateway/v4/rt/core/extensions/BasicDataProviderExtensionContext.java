/*
 * Gives a data-provider extension access to the wrapped provider's request data and lets it either
 * run the default provider call or supply its own result. All setters share one result object: the
 * first setter to run creates it, later ones overwrite its content, and performDefault replaces it
 * with whatever proceed returns.
 */
package com.sap.gateway.v4.rt.core.extensions;

import com.sap.gateway.v4.rt.api.extensions.DataProviderExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.DataProviderResult;
import com.sap.gateway.v4.rt.api.extensions.ExtensionException;

import java.util.Map;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.server.api.deserializer.DeserializerResult;
import org.apache.olingo.server.api.uri.UriInfo;

public class BasicDataProviderExtensionContext extends BasicExtensionContext
        implements DataProviderExtensionContext {
    /**
     * Kept with its specific type so provider-only calls, such as proceed returning a result and
     * the deserializer result, are reachable; the superclass holds the same object under the more
     * general type.
     */
    protected final ExtensionWrappedDataProvider wrappedDataProvider;
    private DataProviderResult result;

    public BasicDataProviderExtensionContext(ExtensionWrappedDataProvider wrappedDataProvider) {
        super(wrappedDataProvider);
        this.wrappedDataProvider = wrappedDataProvider;
    }

    @Override
    public void performDefault() throws ExtensionException {
        result = wrappedDataProvider.proceed();
    }

    public DeserializerResult getDeserializerResult() {
        return wrappedDataProvider.getDeserializerResult();
    }

    @Override
    public UriInfo getUriInfo() {
        return wrappedDataProvider.getUriInfo();
    }

    public DataProviderResult getPerformDefaultResult() {
        return result;
    }

    public void setResultEntity(Entity result) {
        if (this.result == null) {
            this.result = new DataProviderResultImpl(result);
        } else {
            this.result.setEntity(result);
        }
    }

    public void setEntityToBeRead() {
        setEntityToBeRead(null);
    }

    /**
     * Marks the result for response handling with the given keys; with no result yet, an empty one
     * is created first so the keys have a holder. Passing null, as the no-argument overload does,
     * stores null keys.
     */
    public void setEntityToBeRead(Map<String, String> keys) {
        if (result == null) {
            result = new DataProviderResultImpl(null);
        }
        result.setKeys(keys);
        result.handleResponse();
    }

    public void setResultEntityCollection(EntityCollection result) {
        if (this.result == null) {
            this.result = new DataProviderResultImpl(result);
        } else {
            this.result.setEntityCollection(result);
        }
    }

    public void setResult(Object result) {
        if (this.result == null) {
            this.result = new DataProviderResultImpl(result);
        } else {
            this.result.setResult(result);
        }
    }
}
