/* Stand-in for the CDS model library (not served by any registry): one annotation of an artifact
 * or element, its name in the identifier and its value as JSON text with a "value" field. */
package com.sap.jds.cds.model.annotations;

import com.sap.jds.cds.model.CdsIdentifier;

public class CdsAnnotation {

	private final CdsIdentifier identifier;
	private final String value;

	public CdsAnnotation(CdsIdentifier identifier, String value) {
		this.identifier = identifier;
		this.value = value;
	}

	public CdsIdentifier getIdentifier() {
		return identifier;
	}

	public String getValue() {
		return value;
	}
}
