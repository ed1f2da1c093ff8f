package com.sap.gateway.core.api.dp;

import com.sap.gateway.core.api.provider.data.GenericODataProcessor;
import com.sap.gateway.core.api.srvrepo.IServiceInfo;

import java.util.List;
import java.util.Map;

import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.ep.callback.TombstoneCallback;
import org.apache.olingo.odata2.api.ep.callback.TombstoneCallbackResult;
import org.apache.olingo.odata2.api.uri.UriInfo;

/**
 * Adds the entities deleted since the delta token of the request, and the delta link with the new
 * delta token, to a delta response.
 */
public class TombstoneCallbackImpl implements TombstoneCallback {
	private final TombstoneCallbackResult result = new TombstoneCallbackResult();

	/**
	 * @param deletedEntities the deleted entities, or null to write the delta link alone
	 * @param service         the service of the request
	 */
	public TombstoneCallbackImpl(UriInfo uriInfo, String deltaToken, List<Map<String, Object>> deletedEntities,
			IServiceInfo service) throws EdmException {
		result.setDeletedEntriesData(deletedEntities);
		result.setDeltaLink(uriInfo.getTargetEntitySet().getName() + "?"
				+ GenericODataProcessor.CUSTOM_QUERY_OPTION_DELTATOKEN + "=" + deltaToken);
	}

	@Override
	public TombstoneCallbackResult getTombstoneCallbackResult() {
		return result;
	}
}
