/*
 * Wraps an entity-set path segment and replaces its key predicates with a list supplied by the
 * caller. Type, kind, segment value, entity set and type filters still come from the wrapped
 * segment.
 */
package com.sap.gateway.v4.rt.core;

import java.util.List;

import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourceKind;

public class UriResourceEntitySetImpl implements UriResourceEntitySet {
	private UriResourceEntitySet wrapped;

	/**
	 * Neither argument is checked. The predicate list is stored as given, so later changes to it
	 * show through getKeyPredicates.
	 */
	public UriResourceEntitySetImpl(UriResourceEntitySet lastUriResourcePart, List<UriParameter> keyPredicates) {
		this.wrapped = lastUriResourcePart;
		this.keyPredicates = keyPredicates;
	}

	@Override
	public EdmType getType() {
		return wrapped.getType();
	}

	@Override
	public boolean isCollection() {
		return wrapped.isCollection();
	}

	/**
	 * The includeFilters flag is ignored, and both overloads return the wrapped segment's plain
	 * value or string.
	 */
	public String getSegmentValue(boolean includeFilters) {
		return wrapped.getSegmentValue();
	}

	public String toString(boolean includeFilters) {
		return wrapped.toString();
	}

	@Override
	public UriResourceKind getKind() {
		return wrapped.getKind();
	}

	@Override
	public String getSegmentValue() {
		return wrapped.getSegmentValue();
	}

	@Override
	public EdmEntitySet getEntitySet() {
		return wrapped.getEntitySet();
	}

	@Override
	public EdmEntityType getEntityType() {
		return wrapped.getEntityType();
	}

	private List<UriParameter> keyPredicates;

	@Override
	public List<UriParameter> getKeyPredicates() {
		// Returns null or empty if it was passed that way. The wrapped segment's own predicates
		// are never consulted.
		return keyPredicates;
	}

	@Override
	public EdmType getTypeFilterOnCollection() {
		return wrapped.getTypeFilterOnCollection();
	}

	@Override
	public EdmType getTypeFilterOnEntry() {
		return wrapped.getTypeFilterOnEntry();
	}

}
