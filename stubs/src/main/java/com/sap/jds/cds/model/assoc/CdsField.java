/* Stand-in for the CDS model library (not served by any registry): an element of a primitive type. */
package com.sap.jds.cds.model.assoc;

import com.sap.jds.cds.model.DBColumn;

public class CdsField extends CdsEntityElement {

	public CdsField(String name, boolean key, boolean nullable, DBColumn dbColumn) {
		super(name, key, nullable);
		getDbColumns().add(dbColumn);
	}

	public DBColumn getDbColumn() {
		return getDbColumns().first();
	}
}
