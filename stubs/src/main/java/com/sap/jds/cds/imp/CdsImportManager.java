/* Stand-in for the CDS model library (not served by any registry): imports artifacts through the
 * importer it is given. */
package com.sap.jds.cds.imp;

import com.sap.jds.cds.model.CdsArtifact;
import com.sap.jds.cds.model.CdsIdentifier;

import java.sql.SQLException;

public class CdsImportManager {

	private CdsImporter importer;

	public void setImporter(CdsImporter importer) {
		this.importer = importer;
	}

	public CdsArtifact imp(CdsIdentifier identifier) throws SQLException {
		return importer.imp(identifier);
	}
}
