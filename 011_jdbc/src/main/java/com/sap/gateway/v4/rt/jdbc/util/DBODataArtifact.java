/*
 * Describes one table for both the model and the SQL side: its name, used as table and entity set
 * name, its key columns and its navigations, with the type name derived from the set name. Builder
 * methods return the artifact for chaining.
 */
package com.sap.gateway.v4.rt.jdbc.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBODataArtifact {
	String artifactName;
	String entitySetName;
	String entityTypeName;
	String tableDef;
	List<String> keyColumns;
	boolean generatedKey = false;
	List<Navigation> navigations;

	public DBODataArtifact(String name) {
		this.artifactName = name;
		this.entitySetName = name;
		navigations = new ArrayList<>();
	}

	public DBODataArtifact entitySetName(String name) {
		this.entitySetName = name;
		return this;
	}

	public DBODataArtifact keys(String... keys) {
		// keyColumns stays null until keys() is called.
		this.keyColumns = Arrays.asList(keys);
		return this;
	}

	public DBODataArtifact navigation(Navigation navigation) {
		navigations.add(navigation);
		return this;
	}

	public String getArtifactName() {
		return artifactName;
	}

	public String getEntitySetName() {
		return entitySetName;
	}

	/**
	 * Derived on each call, so entitySetName(...) also renames the type: ORDERS gives ORDERS_type.
	 */
	public String getEntityTypeName() {
		return entitySetName  + "_type";
	}
	
	public List<String> getKeys(){
		return keyColumns;
	}
	
	public List<Navigation> getNavigations(){
		return navigations;
	}
	
	public void setTableDef(String def) {
		this.tableDef = def;
	}
	
	public String getTableDef() {
		return tableDef;
	}
}
