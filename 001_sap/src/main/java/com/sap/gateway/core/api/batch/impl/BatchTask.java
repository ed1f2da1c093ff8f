/*
 * Mutable holder that callers fill for one batch part. Requests are appended in order, while the
 * change-set flag and the reference lists are set separately, with no check that their lengths
 * match the request list.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.IBatchTask;
import com.sap.gateway.core.api.batch.IRequest;

import java.util.ArrayList;
import java.util.List;

public class BatchTask implements IBatchTask {
	private final List<IRequest> requests = new ArrayList<IRequest>();
	private boolean              changeSet;
	/**
	 * Index per request of the request it references, or -1; stays null until set, which readers
	 * take to mean no request references another.
	 */
	private List<Integer>        referencingRequestsData;
	/**
	 * Per request the content id it references ("" for none), or null if none does.
	 */
	private List<String>         contentIdRef;

	public void addRequest(IRequest request) {
		requests.add(request);
	}

	@Override
	public List<IRequest> getRequests() {
		return requests;
	}

	public void setChangeSet(boolean changeSet) {
		this.changeSet = changeSet;
	}

	@Override
	public boolean isChangeSet() {
		return changeSet;
	}

	public void setReferencingRequestsData(List<Integer> referencingRequestsData) {
		this.referencingRequestsData = referencingRequestsData;
	}

	@Override
	public List<Integer> getReferencingRequestsData() {
		return referencingRequestsData;
	}

	public void setContentIdRef(List<String> contentIdRef) {
		this.contentIdRef = contentIdRef;
	}
}
