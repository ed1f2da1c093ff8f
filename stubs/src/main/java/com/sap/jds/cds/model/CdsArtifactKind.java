/* Stand-in for the CDS model library (not served by any registry): the kinds of artifact that
 * are imported, named as in the catalog's ARTIFACT_KIND column. */
package com.sap.jds.cds.model;

public enum CdsArtifactKind {
	ENTITY, VIEW, STRUCTURED_TYPE, DERIVED_TYPE
}
