/*
 * Processor-level extension context that exposes the wrapped processor, its request, response,
 * request and response content types, and the extension holder's name. It keeps the wrapped object
 * typed as ExtensionWrappedProcessor so these processor-only accessors are reachable, while
 * delegating proceed as the base class does.
 */
package com.sap.gateway.v4.rt.core.extensions;

import com.sap.gateway.v4.rt.api.extensions.BatchExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.DataProviderExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.ExtensionException;
import com.sap.gateway.v4.rt.api.extensions.ProcessorExtensionContext;

import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.processor.Processor;
import org.apache.olingo.server.api.uri.UriInfo;

public class BasicProcessorExtensionContext extends BasicExtensionContext implements ProcessorExtensionContext {
    protected final ExtensionWrappedProcessor extensionProcessor;

    public BasicProcessorExtensionContext(ExtensionWrappedProcessor extensionProcessor) {
        super(extensionProcessor);
        this.extensionProcessor = extensionProcessor;
    }

    public Processor getCurrentProcessor() {
        return extensionProcessor.getOlingoProcessor();
    }

    @Override
    public void performDefault() throws ExtensionException {
        // The return value of proceed is dropped here; only the batch subclass keeps it.
        extensionProcessor.proceed();
    }

    @Override
    public ODataRequest getODataRequest() {
        return extensionProcessor.getODataRequest();
    }

    public ODataResponse getODataResponse() {
        return extensionProcessor.getODataResponse();
    }

    @Override
    public UriInfo getUriInfo() {
        return extensionProcessor.getProcessUriInfo();
    }

    @Override
    public DataProviderExtensionContext asDataProviderContext() {
        // This class does not implement DataProviderExtensionContext itself, so the cast only
        // succeeds in a subclass that does.
        if (this instanceof DataProviderExtensionContext) {
            return (DataProviderExtensionContext) this;
        } else {
            throw new RuntimeException("Not convertible to " + DataProviderExtensionContext.class);
        }
    }

    @Override
    public ProcessorExtensionContext asProcessorContext() {
        if (this instanceof ProcessorExtensionContext) {
            return this;
        } else {
            throw new RuntimeException("Not convertible to " + DataProviderExtensionContext.class);
        }
    }

    @Override
    public BatchExtensionContext asBatchContext() {
        // Because the wrapped object is always a processor here, conversion to a batch context
        // never fails: unless this instance already is one, a new BatchExtensionContextImpl wraps
        // the same processor, and state set on it is not visible through this context.
        if (this instanceof BatchExtensionContext) {
            return (BatchExtensionContext) this;
        } else {
            return new BatchExtensionContextImpl(extensionProcessor);
        }
    }

    /**
     * Returns the extension holder's name, which this method treats as the entity set name.
     */
    public String getEntitySetName() {
        return extensionWrapped.getExtensionHolder().getName();
    }

    public ContentType getResponseFormat() {
        return extensionProcessor.getResponseContentType();
    }

    public ContentType getRequestFormat() {
        return extensionProcessor.getRequestContentType();
    }
}
