/* Stand-in for the CDS model library (not served by any registry): a reference from an artifact
 * to another artifact, its target. */
package com.sap.jds.cds.model.assoc;

import com.sap.jds.cds.model.CdsArtifact;

public interface CdsAssociation {

	CdsArtifact getTarget();
}
