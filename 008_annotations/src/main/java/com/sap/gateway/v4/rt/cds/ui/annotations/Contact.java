package com.sap.gateway.v4.rt.cds.ui.annotations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.olingo.commons.api.edm.provider.CsdlAnnotation;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlCollection;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression.ConstantExpressionType;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPropertyValue;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlRecord;

/**
 * Builds the one Communication.Contact annotation of an entity from the @Semantics values of its
 * properties that carry @Semantics.contact. Each "group.key" of such a value names the part of the
 * contact that the property holds, e.g. {"contact": {"type": "PERSON"}, "name": {"fullName": true}}
 * makes the contact an individual and the property its fn; an "eMail" or "telephone" group makes
 * the property one of its email addresses or phone numbers.
 */
public class Contact extends ComplexPropertyAnnotation {

	/** The @Semantics keys and the ContactType properties they fill with a path. */
	private static final Map<String, String> parts = new HashMap<>();

	static {
		parts.put("name.fullName", "fn");
		parts.put("name.nickName", "nickname");
		parts.put("name.jobTitle", "title");
		parts.put("contact.photo", "photo");
		parts.put("contact.birthDate", "bday");
		parts.put("contact.note", "note");
		parts.put("organization.name", "org");
		parts.put("organization.unit", "orgunit");
		parts.put("organization.role", "role");
	}

	@Override
	public String getTerm() {
		return "Communication.Contact";
	}

	/** Without any contact part the list is empty. */
	@Override
	public List<CsdlAnnotation> getAnnotation() throws IOException {
		List<CsdlAnnotation> annotation = new ArrayList<>();
		List<CsdlPropertyValue> propertyValues = new ArrayList<>();
		List<CsdlExpression> emails = new ArrayList<>();
		List<CsdlExpression> phones = new ArrayList<>();
		String kind = null;
		for (Entry<String, String> entry : propertyAnnotation.entrySet()) {
			for (Iterator<Entry<String, JsonNode>> groups = new ObjectMapper().readTree(entry.getValue()).fields(); groups.hasNext();) {
				Entry<String, JsonNode> group = groups.next();
				if (group.getKey().equals("eMail"))
					emails.add(record("Communication.EmailAddressType", "address", new CsdlPath().setValue(entry.getKey())));
				else if (group.getKey().equals("telephone"))
					phones.add(record("Communication.PhoneNumberType", "uri", new CsdlPath().setValue(entry.getKey())));
				for (Iterator<String> keys = group.getValue().fieldNames(); keys.hasNext();) {
					String part = group.getKey() + "." + keys.next();
					if (part.equals("contact.type"))
						kind = group.getValue().get("type").asText().toLowerCase();
					else if (parts.containsKey(part))
						propertyValues.add(new CsdlPropertyValue().setProperty(parts.get(part)).setValue(new CsdlPath().setValue(entry.getKey())));
				}
			}
		}
		// The contact's kind: PERSON gives "individual", ORGANIZATION "org", any other type its lower case.
		if (kind != null)
			propertyValues.add(new CsdlPropertyValue().setProperty("kind").setValue(new CsdlConstantExpression(
					ConstantExpressionType.String, kind.equals("person") ? "individual" : kind.equals("organization") ? "org" : kind)));
		if (!emails.isEmpty())
			propertyValues.add(new CsdlPropertyValue().setProperty("email").setValue(new CsdlCollection().setItems(emails)));
		if (!phones.isEmpty())
			propertyValues.add(new CsdlPropertyValue().setProperty("tel").setValue(new CsdlCollection().setItems(phones)));
		if (!propertyValues.isEmpty())
			annotation.add(new CsdlAnnotation().setTerm(getTerm())
					.setExpression(new CsdlRecord().setType("Communication.ContactType").setPropertyValues(propertyValues)));
		return annotation;
	}

	private static CsdlRecord record(String type, String property, CsdlExpression value) {
		List<CsdlPropertyValue> propertyValues = new ArrayList<>();
		propertyValues.add(new CsdlPropertyValue().setProperty(property).setValue(value));
		return new CsdlRecord().setType(type).setPropertyValues(propertyValues);
	}
}
