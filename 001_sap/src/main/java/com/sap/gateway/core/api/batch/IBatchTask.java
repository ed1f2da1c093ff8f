package com.sap.gateway.core.api.batch;

import java.util.List;

/**
 * The requests of one batch part, either a single request or a change set.
 */
public interface IBatchTask {
	List<IRequest> getRequests();

	boolean isChangeSet();

	/**
	 * @return per request the index of the request whose content id it references, -1 for none;
	 *         null if no request of the change set references another
	 */
	List<Integer> getReferencingRequestsData();
}
