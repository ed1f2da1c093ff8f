/*
 * Builds a UriInfoImpl from an existing parsed URI: the constructor first copies the target,
 * function import, property path, system query options and custom options of the given UriInfo,
 * then sets the caller's start entity set, key predicates, navigation segments and filter.
 */
package com.sap.gateway.core.internal;

import java.util.List;

import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmProperty;
import org.apache.olingo.odata2.api.uri.KeyPredicate;
import org.apache.olingo.odata2.api.uri.NavigationSegment;
import org.apache.olingo.odata2.api.uri.UriInfo;
import org.apache.olingo.odata2.api.uri.expression.FilterExpression;
import org.apache.olingo.odata2.core.uri.UriInfoImpl;

/**
 * A copy of a parsed URI with another start entity set, key predicates, navigation segments and
 * filter. Everything else is taken over from the original and can be replaced by the setters.
 */
public class GWUriInfo extends UriInfoImpl {
	public GWUriInfo(UriInfo uriInfo, EdmEntitySet startEntitySet, List<KeyPredicate> keyPredicates,
			List<NavigationSegment> navigationSegments, FilterExpression filter) {
		// The UriInfo interface has no getter for the URI type, so it is taken over only from a
		// UriInfoImpl; any other implementation leaves the copy with its default type.
		if (uriInfo instanceof UriInfoImpl) {
			setUriType(((UriInfoImpl) uriInfo).getUriType());
		}
		setEntityContainer(uriInfo.getEntityContainer());
		setTargetEntitySet(uriInfo.getTargetEntitySet());
		setFunctionImport(uriInfo.getFunctionImport());
		setTargetType(uriInfo.getTargetType());
		// Path, function import parameters and navigation segments are added one by one, since
		// UriInfoImpl offers only add methods for them.
		for (EdmProperty property : uriInfo.getPropertyPath()) {
			addProperty(property);
		}
		setCount(uriInfo.isCount());
		setValue(uriInfo.isValue());
		setLinks(uriInfo.isLinks());
		setFormat(uriInfo.getFormat());
		setInlineCount(uriInfo.getInlineCount());
		setOrderBy(uriInfo.getOrderBy());
		setSkipToken(uriInfo.getSkipToken());
		setSkip(uriInfo.getSkip());
		setTop(uriInfo.getTop());
		setExpand(uriInfo.getExpand());
		setSelect(uriInfo.getSelect());
		uriInfo.getFunctionImportParameters().forEach(this::addFunctionImportParameter);
		setCustomQueryOptions(uriInfo.getCustomQueryOptions());

		// These come last, so they override whatever the copied fields implied and come only from
		// the arguments, never from the original.
		setStartEntitySet(startEntitySet);
		setKeyPredicates(keyPredicates);
		for (NavigationSegment navigationSegment : navigationSegments) {
			addNavigationSegment(navigationSegment);
		}
		setFilter(filter);
	}
}
