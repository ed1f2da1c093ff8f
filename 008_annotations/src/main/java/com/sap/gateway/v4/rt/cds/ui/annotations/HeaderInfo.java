/*
 * Turns a JSON header description into an OData UI.HeaderInfo annotation. The constructor copies
 * the four text entries. It rewrites the dotted element paths of title and description with
 * slashes and wraps them in DataField objects. getAnnotation later reads those fields and emits
 * one untyped record, with a property only for each entry that was present.
 */
package com.sap.gateway.v4.rt.cds.ui.annotations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.commons.api.edm.provider.CsdlAnnotation;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression.ConstantExpressionType;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPropertyValue;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlRecord;

public class HeaderInfo {
	private String typeName;
	private String typeNamePlural;
	private String typeImageUrl;
	private String imageUrl;
	private DataField title;
	private DataField description;
	private String term = "UI.HeaderInfo";

	/**
	 * A null node leaves every field null, so getAnnotation then yields a record with no property
	 * values.
	 */
	public HeaderInfo(JsonNode obj) throws IOException {
		if (obj != null) {
			imageUrl = obj.has("imageUrl") ? obj.findValue("imageUrl").asText() : null;
			typeImageUrl = obj.has("typeImageUrl") ? obj.findValue("typeImageUrl").asText() : null;
			typeName = obj.has("typeName") ? obj.findValue("typeName").asText() : null;
			typeNamePlural = obj.has("typeNamePlural") ? obj.findValue("typeNamePlural").asText() : null;
			// path edits the title node in place, so the caller's JSON tree also sees the slashed
			// value.
			title = obj.has("title") ? new DataField(path(obj.findValue("title"))) : null;
			description = obj.has("description") ? new DataField(path(obj.findValue("description"))) : null;
		}
	}

	/** The node with its value, an element such as "address.city", as the path "address/city". */
	private static JsonNode path(JsonNode node) {
		// has only matches fields of object nodes, so the cast to ObjectNode is reached only for
		// objects; a value without dots is written back unchanged.
		if (node.has("value")) {
			((ObjectNode) node).put("value", node.get("value").asText().replace('.', '/'));
		}
		return node;
	}

	public CsdlAnnotation getAnnotation() {
		CsdlAnnotation annotation = new CsdlAnnotation();
		annotation.setTerm(this.term);
		CsdlRecord record = new CsdlRecord();
		record.setType(null);

		List<CsdlPropertyValue> propertyValues = new ArrayList<>();

		// Properties are added in a fixed order: TypeName, TypeNamePlural, TypeImageUrl, ImageUrl,
		// Title, Description. Each is skipped when its field is null.
		if (typeName != null)
			propertyValues.add(new CsdlPropertyValue().setProperty("TypeName").setValue(
					new CsdlConstantExpression(ConstantExpressionType.String).setValue(typeName)));

		if (typeNamePlural != null)
			propertyValues.add(new CsdlPropertyValue().setProperty("TypeNamePlural").setValue(
					new CsdlConstantExpression(ConstantExpressionType.String).setValue(typeNamePlural)));

		if (typeImageUrl != null)
			propertyValues.add(new CsdlPropertyValue().setProperty("TypeImageUrl").setValue(
					new CsdlConstantExpression(ConstantExpressionType.String).setValue(typeImageUrl)));

		// ImageUrl is emitted as a Path expression, so its text is treated as a property path,
		// unlike TypeImageUrl, which is a string constant.
		if (imageUrl != null)
			propertyValues.add(
					new CsdlPropertyValue().setProperty("ImageUrl").setValue(new CsdlPath().setValue(imageUrl)));

		if (title != null)
			propertyValues.add(new CsdlPropertyValue().setProperty("Title").setValue(title.getRecord()));

		if (description != null)
			propertyValues.add(new CsdlPropertyValue().setProperty("Description").setValue(description.getRecord()));

		record.setPropertyValues(propertyValues);

		annotation.setExpression(record);

		return annotation;
	}

}
