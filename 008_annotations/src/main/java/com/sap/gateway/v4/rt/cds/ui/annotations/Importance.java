/*
 * Normalizes an importance word and wraps it as a UI.Importance enum-member annotation.
 */
package com.sap.gateway.v4.rt.cds.ui.annotations;

import org.apache.olingo.commons.api.edm.provider.CsdlAnnotation;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression;

public class Importance {

	private String importance;

	public Importance(String value) {
		if (value != null)
			this.importance = value;
	}

	/**
	 * Matches case-insensitively and returns the capitalized member name, so "hIGh" gives "High";
	 * any other text gives null.
	 */
	public String getImportance() {
		if (this.importance.compareToIgnoreCase("LOW") == 0)
			return "Low";
		if (this.importance.compareToIgnoreCase("HIGH") == 0)
			return "High";
		if (this.importance.compareToIgnoreCase("MEDIUM") == 0)
			return "Medium";
		return null;
	}

	public CsdlAnnotation getAnnotation() {
		CsdlAnnotation importance = new CsdlAnnotation();
		importance.setTerm("UI.Importance");
		// The enum member is the type name plus the mapped word, for example
		// UI.ImportanceType/Medium.
		importance.setExpression(new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.EnumMember,
				"UI.ImportanceType/" + getImportance()));
		return importance;
	}
}
