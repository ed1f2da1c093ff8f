/* Stand-in for the CDS model library (not served by any registry): an association to an entity or
 * view with its target cardinality; a maximum of -1 stands for many. */
package com.sap.jds.cds.model.assoc;

import com.sap.jds.cds.model.CdsArtifact;

public class CdsCardinalityAssociation implements CdsAssociation {

	private final String name;
	private final CdsArtifact target;
	private final int minTargetCardinality;
	private final int maxTargetCardinality;

	public CdsCardinalityAssociation(String name, CdsArtifact target, int minTargetCardinality,
			int maxTargetCardinality) {
		this.name = name;
		this.target = target;
		this.minTargetCardinality = minTargetCardinality;
		this.maxTargetCardinality = maxTargetCardinality;
	}

	public String getName() {
		return name;
	}

	@Override
	public CdsArtifact getTarget() {
		return target;
	}

	public int getMinTargetCardinality() {
		return minTargetCardinality;
	}

	public int getMaxTargetCardinality() {
		return maxTargetCardinality;
	}
}
