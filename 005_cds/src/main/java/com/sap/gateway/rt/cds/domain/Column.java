/*
 * A mutable holder for one selected column: its property name and path, data type, key flag,
 * column type, its two alias names, and for a complex property the child columns. Setters for
 * type, child columns and both aliases return this so calls can be chained; the others return
 * nothing.
 */
package com.sap.gateway.rt.cds.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * One selected column: a property name, its alias in the statement, and for a complex property the
 * columns of its parts.
 */
public class Column {
	private String name;
	private String pathName;
	private String columnDataType;
	private boolean pKey;
	private ColumnType type;
	/**
	 * Starts as an empty list, so callers can add to it at once; setComplexCols replaces the list
	 * itself, and a null there makes getComplexCols return null.
	 */
	private List<Column> complexCols = new ArrayList<Column>();
	private String dbaliasName;
	private String aliasName;

	public Column() {
	}

	/**
	 * Only the name is set; the other fields stay null, false or the empty list.
	 */
	public Column(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPathName() {
		return pathName;
	}
	public void setPathName(String pathName) {
		this.pathName = pathName;
	}
	public String getColumnDataType() {
		return columnDataType;
	}
	public void setColumnDataType(String columnDataType) {
		this.columnDataType = columnDataType;
	}
	public boolean ispKey() {
		return pKey;
	}
	public void setpKey(boolean pKey) {
		this.pKey = pKey;
	}
	public ColumnType getType() {
		return type;
	}
	public Column setType(ColumnType type) {
		this.type = type;
		return this;
	}
	public List<Column> getComplexCols() {
		return complexCols;
	}
	/**
	 * Stores the given list itself, so later changes to it show through this column.
	 */
	public Column setComplexCols(List<Column> complexCols) {
		this.complexCols = complexCols;
		return this;
	}
	public String getDbaliasName() {
		return dbaliasName;
	}
	public Column setDbaliasName(String dbaliasName) {
		this.dbaliasName = dbaliasName;
		return this;
	}
	public String getAliasName() {
		return aliasName;
	}
	public Column setAliasName(String aliasName) {
		this.aliasName = aliasName;
		return this;
	}
}
