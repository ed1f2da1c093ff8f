/*
 * Stores entity URI info exactly as ReadEntityParameter does. Only this class, and so the
 * interface it implements, tells an expanded read apart from a plain one.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.IReadExpandedEntityParameter;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.info.GetEntityUriInfo;

public class ReadExpandedEntityParameter extends Parameter<GetEntityUriInfo> implements IReadExpandedEntityParameter {
	public ReadExpandedEntityParameter(GetEntityUriInfo uriInfo, String contentType, ODataContext context) {
		super(uriInfo, contentType, context);
	}
}
