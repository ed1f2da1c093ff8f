package com.sap.gateway.core.internal;

import java.util.List;

import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmNavigationProperty;
import org.apache.olingo.odata2.api.uri.KeyPredicate;
import org.apache.olingo.odata2.core.uri.NavigationSegmentImpl;

/**
 * A navigation segment built by the runtime, e.g. to read the expanded entities of a navigation.
 */
public class GWNavigationSegment extends NavigationSegmentImpl {
	public GWNavigationSegment(EdmNavigationProperty navigationProperty, EdmEntitySet entitySet,
			List<KeyPredicate> keyPredicates) {
		setNavigationProperty(navigationProperty);
		setEntitySet(entitySet);
		setKeyPredicates(keyPredicates);
	}
}
