package com.sap.gateway.v4.rt.core.extensions;

import java.util.List;

import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourceFunction;
import org.apache.olingo.server.api.uri.UriResourceNavigation;

/**
 * Finds the entity set a request URI addresses.
 */
public class EdmHelper {

	/**
	 * The first segment's entity set (or function import's), followed along the navigation
	 * segments to their target set.
	 */
	public static EdmEntitySet getEdmEntitySet(UriInfo uriInfo) {
		List<UriResource> parts = uriInfo.getUriResourceParts();
		EdmEntitySet entitySet = null;
		for (UriResource part : parts) {
			if (part instanceof UriResourceEntitySet) {
				entitySet = ((UriResourceEntitySet) part).getEntitySet();
			} else if (part instanceof UriResourceFunction && ((UriResourceFunction) part).getFunctionImport() != null) {
				entitySet = ((UriResourceFunction) part).getFunctionImport().getReturnedEntitySet();
			} else if (part instanceof UriResourceNavigation && entitySet != null) {
				entitySet = (EdmEntitySet) entitySet
						.getRelatedBindingTarget(((UriResourceNavigation) part).getProperty().getName());
			}
		}
		return entitySet;
	}
}
