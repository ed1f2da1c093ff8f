/*
 * Turns a JSON array of chart definitions into UI.Chart annotations, one per element, each a
 * UI.ChartDefinitionType record. A property value is added only for a key that the definition has.
 * Plain strings become string constants, type and role values become enum members converted by
 * enumMember, and measure and dimension lists become collections of property paths. Attribute
 * lists become collections of typed records, and a measure attribute can also point at the data
 * point annotation of its own name. A qualifier key sets the annotation's qualifier, so that
 * several charts of one entity can be told apart.
 */
package com.sap.gateway.v4.rt.cds.ui.annotations;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.commons.api.edm.provider.CsdlAnnotation;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlAnnotationPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlCollection;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression.ConstantExpressionType;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPropertyPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPropertyValue;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlRecord;

/**
 * Builds the UI.Chart annotations of an entity from the JSON array of its chart definitions, one
 * annotation per definition, qualified by its qualifier.
 */
public class Chart {

	/**
	 * May be null; otherwise each of its elements is read as one chart definition.
	 */
	private JsonNode charts;

	public Chart(JsonNode charts) {
		this.charts = charts;
	}

	public List<CsdlAnnotation> getAnnotation() {
		List<CsdlAnnotation> annotation = new ArrayList<>();
		// A null array gives an empty list rather than an error.
		if (charts == null)
			return annotation;
		// Property values are added in a fixed order (title, description, chart type, measures,
		// measure attributes, dimensions, dimension attributes), whatever order the JSON keys
		// have.
		for (JsonNode chart : charts) {
			List<CsdlPropertyValue> propertyValues = new ArrayList<>();
			if (chart.has("title"))
				propertyValues.add(property("Title", new CsdlConstantExpression(ConstantExpressionType.String, chart.get("title").asText())));
			if (chart.has("description"))
				propertyValues.add(property("Description", new CsdlConstantExpression(ConstantExpressionType.String, chart.get("description").asText())));
			// E.g. "BAR" becomes the member "UI.ChartType/Bar".
			if (chart.has("chartType"))
				propertyValues.add(property("ChartType", new CsdlConstantExpression(ConstantExpressionType.EnumMember, "UI.ChartType/" + enumMember(chart.get("chartType").asText()))));
			if (chart.has("measures"))
				propertyValues.add(property("Measures", paths(chart.get("measures"))));
			if (chart.has("measureAttributes")) {
				List<CsdlExpression> records = new ArrayList<>();
				for (JsonNode attribute : chart.get("measureAttributes")) {
					List<CsdlPropertyValue> values = new ArrayList<>();
					// path() rather than get(), so a missing "measure" key still yields text
					// instead of failing on a null node.
					values.add(property("Measure", new CsdlPropertyPath().setValue(attribute.path("measure").asText())));
					if (attribute.has("role"))
						values.add(property("Role", new CsdlConstantExpression(ConstantExpressionType.EnumMember, "UI.ChartMeasureRoleType/" + enumMember(attribute.get("role").asText()))));
					// The data point of a measure is the one DataPoint qualifies by the property name.
					if (attribute.path("asDataPoint").asBoolean())
						values.add(property("DataPoint", new CsdlAnnotationPath().setValue("@UI.DataPoint#" + attribute.path("measure").asText())));
					// Each attribute becomes its own typed record within the collection.
					records.add(new CsdlRecord().setType("UI.ChartMeasureAttributeType").setPropertyValues(values));
				}
				propertyValues.add(property("MeasureAttributes", new CsdlCollection().setItems(records)));
			}
			if (chart.has("dimensions"))
				propertyValues.add(property("Dimensions", paths(chart.get("dimensions"))));
			if (chart.has("dimensionAttributes")) {
				List<CsdlExpression> records = new ArrayList<>();
				for (JsonNode attribute : chart.get("dimensionAttributes")) {
					List<CsdlPropertyValue> values = new ArrayList<>();
					// As for measures, path() tolerates a missing "dimension" key.
					values.add(property("Dimension", new CsdlPropertyPath().setValue(attribute.path("dimension").asText())));
					if (attribute.has("role"))
						values.add(property("Role", new CsdlConstantExpression(ConstantExpressionType.EnumMember, "UI.ChartDimensionRoleType/" + enumMember(attribute.get("role").asText()))));
					records.add(new CsdlRecord().setType("UI.ChartDimensionAttributeType").setPropertyValues(values));
				}
				propertyValues.add(property("DimensionAttributes", new CsdlCollection().setItems(records)));
			}
			// The record type is the same for every chart; only the property values differ.
			CsdlAnnotation chartAnnotation = new CsdlAnnotation().setTerm("UI.Chart")
					.setExpression(new CsdlRecord().setType("UI.ChartDefinitionType").setPropertyValues(propertyValues));
			// Without this key the annotation stays unqualified, so two charts without qualifiers
			// would carry the same term with nothing to tell them apart.
			if (chart.has("qualifier"))
				chartAnnotation.setQualifier(chart.get("qualifier").asText());
			annotation.add(chartAnnotation);
		}
		return annotation;
	}

	private static CsdlPropertyValue property(String name, CsdlExpression value) {
		return new CsdlPropertyValue().setProperty(name).setValue(value);
	}

	/**
	 * Each element's text becomes one property path, e.g. ["amount","tax"] gives the paths amount
	 * and tax.
	 */
	private static CsdlCollection paths(JsonNode names) {
		List<CsdlExpression> items = new ArrayList<>();
		for (JsonNode name : names)
			items.add(new CsdlPropertyPath().setValue(name.asText()));
		return new CsdlCollection().setItems(items);
	}

	/** A CDS enum value such as "COLUMN_STACKED_100" or "AXIS_1" gives the member "ColumnStacked100" or "Axis1". */
	private static String enumMember(String value) {
		// Lower-cases the value, splits it on "_" and capitalizes the first letter of each part;
		// empty parts from leading or doubled underscores are dropped, e.g. "_AXIS__1" gives
		// "Axis1".
		StringBuilder member = new StringBuilder();
		for (String part : value.toLowerCase().split("_"))
			if (!part.isEmpty())
				member.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		return member.toString();
	}
}
