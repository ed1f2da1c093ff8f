/*
 * Wraps an extension target and exposes its request, URI info and data source parameters to
 * extension code, delegating each call to the wrapped object. The conversion methods let callers
 * narrow a general context to a specific one at run time; subclasses that implement the specific
 * interfaces make the casts succeed, and otherwise a RuntimeException is thrown.
 */
package com.sap.gateway.v4.rt.core.extensions;

import com.sap.gateway.v4.rt.api.DataSourceParams;
import com.sap.gateway.v4.rt.api.extensions.BatchExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.DataProviderExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.ExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.ExtensionException;
import com.sap.gateway.v4.rt.api.extensions.ProcessorExtensionContext;

import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.uri.UriInfo;

/**
 * Basic implementation of {@link ExtensionContext } mainly
 * responsible for convenient conversion to specific {@link ExtensionContext }
 * interfaces.
 */
public class BasicExtensionContext implements ExtensionContext {
    protected final ExtensionWrapped extensionWrapped;

    public BasicExtensionContext(ExtensionWrapped extensionWrapped) {
        this.extensionWrapped = extensionWrapped;
    }

    /**
     * Runs the wrapped default behaviour and discards its return value; subclasses override this
     * to keep the result.
     */
    public void performDefault() throws ExtensionException {
        extensionWrapped.proceed();
    }

    public UriInfo getUriInfo() {
        return extensionWrapped.getProcessUriInfo();
    }

    public DataProviderExtensionContext asDataProviderContext() {
        if (this instanceof DataProviderExtensionContext) {
            return (DataProviderExtensionContext) this;
        } else {
            throw new RuntimeException("Not convertible to " + DataProviderExtensionContext.class);
        }
    }

    public ProcessorExtensionContext asProcessorContext() {
        if (this instanceof ProcessorExtensionContext) {
            return (ProcessorExtensionContext) this;
        } else {
            throw new RuntimeException("Not convertible to " + ProcessorExtensionContext.class);
        }
    }

    /**
     * Unlike the other conversions, a processor-backed context that is not itself a batch context
     * still converts: a new batch context is built around the same wrapped processor, so each call
     * returns a fresh object whose changeset response part starts empty.
     */
    public BatchExtensionContext asBatchContext() {
        if (this instanceof BatchExtensionContext) {
            return (BatchExtensionContext) this;
        } else if (extensionWrapped instanceof ExtensionWrappedProcessor) {
            return new BatchExtensionContextImpl((ExtensionWrappedProcessor) extensionWrapped);
        } else {
            throw new RuntimeException("Not convertible to " + BatchExtensionContext.class);
        }
    }

    public DataSourceParams getDSParams() {
        return extensionWrapped.getDSParams();
    }

    public ODataRequest getODataRequest() {
        return extensionWrapped.getODataRequest();
    }
}
