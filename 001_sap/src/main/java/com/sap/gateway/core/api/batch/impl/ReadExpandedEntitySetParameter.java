/*
 * Stores entity set URI info exactly as ReadEntitySetParameter does. Only this class, and the
 * interface it implements, marks the read as expanded.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.IReadExpandedEntitySetParameter;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.info.GetEntitySetUriInfo;

public class ReadExpandedEntitySetParameter extends Parameter<GetEntitySetUriInfo> implements IReadExpandedEntitySetParameter {
	public ReadExpandedEntitySetParameter(GetEntitySetUriInfo uriInfo, String contentType, ODataContext context) {
		super(uriInfo, contentType, context);
	}
}
