package com.sap.gateway.core.internal;

import org.apache.olingo.odata2.api.edm.EdmProperty;
import org.apache.olingo.odata2.core.uri.KeyPredicateImpl;

/**
 * A key predicate built by the runtime, e.g. when a navigation is resolved to another service.
 */
public class GWKeyPredicate extends KeyPredicateImpl {
	public GWKeyPredicate(String literal, EdmProperty property) {
		super(literal, property);
	}
}
