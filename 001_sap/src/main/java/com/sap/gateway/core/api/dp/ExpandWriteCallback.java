package com.sap.gateway.core.api.dp;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.olingo.odata2.api.ODataCallback;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.ep.EntityProviderWriteProperties;
import org.apache.olingo.odata2.api.ep.callback.OnWriteEntryContent;
import org.apache.olingo.odata2.api.ep.callback.OnWriteFeedContent;
import org.apache.olingo.odata2.api.ep.callback.WriteCallbackContext;
import org.apache.olingo.odata2.api.ep.callback.WriteEntryCallbackContext;
import org.apache.olingo.odata2.api.ep.callback.WriteEntryCallbackResult;
import org.apache.olingo.odata2.api.ep.callback.WriteFeedCallbackContext;
import org.apache.olingo.odata2.api.ep.callback.WriteFeedCallbackResult;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;
import org.apache.olingo.odata2.api.exception.ODataApplicationException;
import org.apache.olingo.odata2.api.uri.ExpandSelectTreeNode;

/**
 * Writes expanded navigation properties from the data of their parent entry, where the data
 * provider stores them under the navigation property name: a map for a single entity, a list of
 * maps for a set, or the parsed entry or feed of a deep insert.
 */
public class ExpandWriteCallback implements OnWriteEntryContent, OnWriteFeedContent {
	private final URI serviceRoot;

	private ExpandWriteCallback(URI serviceRoot) {
		this.serviceRoot = serviceRoot;
	}

	/**
	 * @param inlineInfo    whether the inline data of a deep insert is initial; the caller checks it
	 * @param isMultiOrigin whether the request reads from several origins; the data is written alike
	 * @return a callback for each expanded navigation property of the node, keyed by its name
	 */
	public static Map<String, ODataCallback> getCallbacks(URI serviceRoot, ExpandSelectTreeNode expandSelectTree,
			List<Boolean> inlineInfo, boolean isMultiOrigin) {
		Map<String, ODataCallback> callbacks = new HashMap<String, ODataCallback>();
		for (String navigationPropertyName : expandSelectTree.getLinks().keySet()) {
			callbacks.put(navigationPropertyName, new ExpandWriteCallback(serviceRoot));
		}
		return callbacks;
	}

	@Override
	@SuppressWarnings("unchecked")
	public WriteEntryCallbackResult retrieveEntryResult(WriteEntryCallbackContext context)
			throws ODataApplicationException {
		WriteEntryCallbackResult result = new WriteEntryCallbackResult();
		result.setEntryData((Map<String, Object>) getInlineData(context));
		result.setInlineProperties(getInlineProperties(context));
		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public WriteFeedCallbackResult retrieveFeedResult(WriteFeedCallbackContext context)
			throws ODataApplicationException {
		List<Map<String, Object>> feedData = (List<Map<String, Object>>) getInlineData(context);
		WriteFeedCallbackResult result = new WriteFeedCallbackResult();
		result.setFeedData(feedData == null ? new ArrayList<Map<String, Object>>() : feedData);
		result.setInlineProperties(getInlineProperties(context));
		return result;
	}

	private Object getInlineData(WriteCallbackContext context) throws ODataApplicationException {
		try {
			Object data = context.getEntryData().get(context.getNavigationProperty().getName());
			// a deep insert's entry holds its inline data as the parser read it
			if (data instanceof ODataEntry) {
				return ((ODataEntry) data).getProperties();
			} else if (data instanceof ODataFeed) {
				return ((ODataFeed) data).getEntries().stream().map(ODataEntry::getProperties).collect(Collectors.toList());
			}
			return data;
		} catch (EdmException e) {
			throw new ODataApplicationException(e.getMessage(), Locale.getDefault(), e);
		}
	}

	private EntityProviderWriteProperties getInlineProperties(WriteCallbackContext context) {
		ExpandSelectTreeNode node = context.getCurrentExpandSelectTreeNode();
		return EntityProviderWriteProperties.serviceRoot(serviceRoot).expandSelectTree(node)
				.callbacks(getCallbacks(serviceRoot, node, null, false)).build();
	}
}
