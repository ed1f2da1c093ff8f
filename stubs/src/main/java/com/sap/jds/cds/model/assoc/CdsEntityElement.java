/* Stand-in for the CDS model library (not served by any registry): an element of an artifact,
 * with its database columns and annotations. */
package com.sap.jds.cds.model.assoc;

import com.sap.jds.cds.model.DBColumn;
import com.sap.jds.cds.model.annotations.CdsAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class CdsEntityElement {

	private final String name;
	private final boolean key;
	private final boolean nullable;
	private final SortedSet<DBColumn> dbColumns = new TreeSet<DBColumn>();
	private final List<CdsAnnotation> annotations = new ArrayList<CdsAnnotation>();

	protected CdsEntityElement(String name, boolean key, boolean nullable) {
		this.name = name;
		this.key = key;
		this.nullable = nullable;
	}

	public String getName() {
		return name;
	}

	public boolean isKey() {
		return key;
	}

	public boolean isNullable() {
		return nullable;
	}

	public SortedSet<DBColumn> getDbColumns() {
		return dbColumns;
	}

	/** The list may be added to. */
	public List<CdsAnnotation> getAnnotations() {
		return annotations;
	}
}
