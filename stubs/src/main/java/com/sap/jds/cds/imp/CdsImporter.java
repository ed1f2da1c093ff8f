/* Stand-in for the CDS model library (not served by any registry): a source of fully resolved
 * CDS artifacts. */
package com.sap.jds.cds.imp;

import com.sap.jds.cds.model.CdsArtifact;
import com.sap.jds.cds.model.CdsIdentifier;

import java.sql.SQLException;

public interface CdsImporter {

	/** The artifact with its elements, associations and annotations; never null. */
	CdsArtifact imp(CdsIdentifier identifier) throws SQLException;
}
