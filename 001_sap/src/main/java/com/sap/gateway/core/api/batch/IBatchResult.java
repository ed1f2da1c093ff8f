package com.sap.gateway.core.api.batch;

import com.sap.gateway.core.api.provider.data.IDataProviderResponse;

import java.util.List;

/**
 * The responses to the requests of one batch task, in request order.
 */
public interface IBatchResult {
	List<IDataProviderResponse> getResponses();
}
