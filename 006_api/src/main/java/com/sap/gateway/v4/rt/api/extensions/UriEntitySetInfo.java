/*
 * Holds an entity set name, its key parameters and a navigation flag, all fixed at construction.
 */
package com.sap.gateway.v4.rt.api.extensions;

import java.util.Collections;
import java.util.List;

import org.apache.olingo.server.api.uri.UriParameter;

public class UriEntitySetInfo {
	private final String entitySetName;
	private final List<UriParameter> keys;
	private final boolean isNavigation;
	
	public UriEntitySetInfo(String entitySetName, List<UriParameter> keys, boolean isNavigation) {
		this.entitySetName = entitySetName;
		this.keys = keys;
		this.isNavigation = isNavigation;
	}

	public String getEntitySetName() {
		return entitySetName;
	}

	public boolean isNavigation() {
		return isNavigation;
	}

	public List<UriParameter> getKeys() {
		// Returns a read-only view of the list passed in, not a copy, and throws
		// NullPointerException if that list is null.
		return Collections.unmodifiableList(keys);
	}
}
