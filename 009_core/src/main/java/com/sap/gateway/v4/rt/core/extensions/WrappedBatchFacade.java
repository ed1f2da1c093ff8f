/*
 * Delegates every BatchFacade call to the wrapped facade. Before handing on a batch part or a
 * single request, it adds the header "~context" with the value "true" to each request, so later
 * handling can see that the request came through this facade.
 */
package com.sap.gateway.v4.rt.core.extensions;

import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.batch.BatchFacade;
import org.apache.olingo.server.api.deserializer.batch.BatchRequestPart;
import org.apache.olingo.server.api.deserializer.batch.ODataResponsePart;

class WrappedBatchFacade implements BatchFacade {

	static final String BATCH_CONTEXT_HEADER = "~context";
	private final BatchFacade facade;

	public WrappedBatchFacade(BatchFacade facade) {
		this.facade = facade;
	}

	/**
	 * Passes through unchanged; only the two request-handling methods add the header.
	 */
	@Override
	public String extractBoundaryFromContentType(final String contentType) 
			throws ODataApplicationException, ODataLibraryException {
		
		return facade.extractBoundaryFromContentType(contentType);
	}

	@Override
	public ODataResponsePart handleBatchRequest(final BatchRequestPart batchRequestPart) 
			throws ODataApplicationException, ODataLibraryException {
		
		batchRequestPart.getRequests().forEach(request -> request.addHeader(BATCH_CONTEXT_HEADER, "true"));
		return facade.handleBatchRequest(batchRequestPart);
	}

	@Override
	public ODataResponse handleODataRequest(ODataRequest oDataRequest) throws ODataApplicationException,
			ODataLibraryException {
		oDataRequest.addHeader(BATCH_CONTEXT_HEADER, "true");
		return facade.handleODataRequest(oDataRequest);
	}

}
