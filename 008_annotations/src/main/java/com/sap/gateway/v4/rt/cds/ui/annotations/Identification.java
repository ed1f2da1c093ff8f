/*
 * Binds ComplexPropertyAnnotation to the term UI.Identification by overriding getTerm.
 */
package com.sap.gateway.v4.rt.cds.ui.annotations;

public class Identification extends ComplexPropertyAnnotation {

	@Override
	public String getTerm() {
		return "UI.Identification";
	}
}
