package com.sap.gateway.v4.rt.api.extensions;

import com.sap.gateway.v4.rt.api.DataSourceParams;

import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.uri.UriInfo;

/**
 * Base context handed to every extension: data source parameters, request, parsed URI and a hook
 * that runs the default behaviour.
 */
public interface ExtensionContext {
    /**
     * Helper to get the dsparams instance, this is generated for data providers and also for processors
     *
     * @return the generated dsparams, to be used to establish a connection in the extension
     */
    DataSourceParams getDSParams();

	/**
	 * Helper to get the Request. This is the request that was provided by the caller of the service.
	 */
	ODataRequest getODataRequest();

	/**
	 * Helper to get the UriInfo. This is the UriInfo that was created by olingo.
	 */
	UriInfo getUriInfo();

	/**
     * Can be invoked to trigger the default behaviour of the respective data provider/processor.
     */
    void performDefault() throws ExtensionException;

    /**
     * These return the processor, batch or data provider view of this context.
     */
    ProcessorExtensionContext asProcessorContext();

    BatchExtensionContext asBatchContext();

    DataProviderExtensionContext asDataProviderContext();
}
