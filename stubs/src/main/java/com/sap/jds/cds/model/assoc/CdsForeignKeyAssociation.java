/* Stand-in for the CDS model library (not served by any registry): an element whose type is
 * another artifact, such as a structured type. */
package com.sap.jds.cds.model.assoc;

import com.sap.jds.cds.model.CdsArtifact;

public class CdsForeignKeyAssociation extends CdsEntityElement implements CdsAssociation {

	private final CdsArtifact target;

	public CdsForeignKeyAssociation(String name, boolean key, boolean nullable, CdsArtifact target) {
		super(name, key, nullable);
		this.target = target;
	}

	@Override
	public CdsArtifact getTarget() {
		return target;
	}
}
