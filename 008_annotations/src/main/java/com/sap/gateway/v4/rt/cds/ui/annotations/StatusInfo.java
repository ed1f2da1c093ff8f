package com.sap.gateway.v4.rt.cds.ui.annotations;

/**
 * Binds ComplexPropertyAnnotation to the term UI.StatusInfo by overriding getTerm.
 */
public class StatusInfo extends ComplexPropertyAnnotation {

	@Override
	public String getTerm() {
		return "UI.StatusInfo";
	}

}
