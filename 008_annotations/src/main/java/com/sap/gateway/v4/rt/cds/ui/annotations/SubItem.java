/*
 * Holds the settings of one selection entry read from a JSON node and turns its exclude flag and
 * group label into CSDL pieces. SelectionField uses its element to build a property path and its
 * exclude flag to decide whether to attach UI.Exclude after that path.
 */
package com.sap.gateway.v4.rt.cds.ui.annotations;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.commons.api.edm.provider.CsdlAnnotation;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPropertyValue;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlRecord;

public class SubItem {

	private String value;
	private String qualifier = null;
	private String groupLabel;
	private String position;
	/**
	 * Stays true only when the constructor gets null; for a real node, a missing exclude key sets
	 * it to false.
	 */
	private Boolean exclude = true;
	private Importance importance;
	private JsonNode valueNode;
	private String element;

	public SubItem(JsonNode value) {
		if (value != null) {
			// The whole node is kept both as text and as valueNode, and position is kept as text,
			// not as a number.
			this.value = value.asText();
			this.valueNode = value;
			this.position = value.has("position") ? value.findValue("position").asText() : null;
			this.qualifier = value.has("qualifier") ? value.get("qualifier").asText() : null;
			this.groupLabel = value.has("groupLabel") ? value.findValue("groupLabel").asText() : null;
			this.exclude = value.has("exclude") ? value.findValue("exclude").asBoolean() : false;
			// Importance keeps the raw text, and its mapping to Low, High or Medium happens only
			// when asked.
			this.importance = value.has("importance") ? new Importance(value.findValue("importance").asText()) : null;
			this.element = value.has("element") ? value.findValue("element").asText() : null;
		}
	}

	public String getQualifier() {
		return qualifier;
	}

	public String getGroupLabel() {
		return groupLabel;
	}

	public String getPosition() {
		return position;
	}

	public Importance getImportance() {
		return importance;
	}

	public String getValue() {
		return value;
	}

	public String getElement() {
		return element;
	}

	/**
	 * Builds UI.Exclude as a Bool constant holding this item's exclude flag.
	 */
	public CsdlAnnotation getExcludeAnnotation() {
		CsdlAnnotation exclude = new CsdlAnnotation();
		exclude.setTerm("UI.Exclude");
		exclude.setExpression(
				new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.Bool, this.exclude.toString()));
		return exclude;
	}

	/**
	 * Returns an untyped record with a Label string property when groupLabel is set, and an empty
	 * record otherwise.
	 */
	public CsdlRecord getGroupLabelAnnotation() {
		CsdlRecord label = new CsdlRecord();
		label.setType(null);

		List<CsdlPropertyValue> propertyValues = new ArrayList<>();
		if (groupLabel != null)
			propertyValues.add(new CsdlPropertyValue().setProperty("Label").setValue(
					new CsdlConstantExpression(CsdlConstantExpression.ConstantExpressionType.String).setValue(groupLabel)));
		label.setPropertyValues(propertyValues);
		return label;
	}

	public Boolean getExclude() {
		return exclude;
	}

	public JsonNode getValueNode() {
		return valueNode;
	}
}
