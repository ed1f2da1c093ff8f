/*
 * Collects the responses of one batch task in the order addResponse is called, so callers must add
 * them in request order. getResponses hands out the live list, not a copy.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.IBatchResult;
import com.sap.gateway.core.api.provider.data.IDataProviderResponse;

import java.util.ArrayList;
import java.util.List;

public class BatchResult implements IBatchResult {
	private final List<IDataProviderResponse> responses = new ArrayList<IDataProviderResponse>();

	public void addResponse(IDataProviderResponse response) {
		responses.add(response);
	}

	@Override
	public List<IDataProviderResponse> getResponses() {
		return responses;
	}
}
