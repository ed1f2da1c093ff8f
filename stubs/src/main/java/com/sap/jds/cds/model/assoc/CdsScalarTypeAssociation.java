/* Stand-in for the CDS model library (not served by any registry): an element whose type is a
 * derived (scalar) type; the field carries the type's primitive column. */
package com.sap.jds.cds.model.assoc;

import com.sap.jds.cds.model.CdsArtifact;
import com.sap.jds.cds.model.DBColumn;

public class CdsScalarTypeAssociation extends CdsEntityElement implements CdsAssociation {

	private final CdsArtifact target;
	private final CdsField cdsField;

	public CdsScalarTypeAssociation(CdsArtifact target, CdsField cdsField) {
		super(cdsField.getName(), cdsField.isKey(), cdsField.isNullable());
		this.target = target;
		this.cdsField = cdsField;
		getDbColumns().add(cdsField.getDbColumn());
	}

	@Override
	public CdsArtifact getTarget() {
		return target;
	}

	public CdsField getCdsField() {
		return cdsField;
	}

	public DBColumn getDbColumn() {
		return cdsField.getDbColumn();
	}
}
