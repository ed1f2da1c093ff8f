/*
 * Builds UI.SelectionFields annotations from the inherited propertyAnnotation map, whose keys are
 * property names and whose values are JSON arrays of selection entries. getAnnotation groups the
 * entries by qualifier and turns each one into a property path built by getValue. It emits one
 * annotation per qualifier, each holding a collection of those paths.
 */
package com.sap.gateway.v4.rt.cds.ui.annotations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.olingo.commons.api.edm.provider.CsdlAnnotation;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlCollection;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPropertyPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlRecord;

public class SelectionField extends ComplexPropertyAnnotation {

	@Override
	public String getTerm() {
		return "UI.SelectionFields";
	}

	@Override
	public List<CsdlAnnotation> getAnnotation() throws JsonProcessingException, IOException {

		List<CsdlAnnotation> annotation = new ArrayList<>();
		HashMap<String, HashMap<String, SubItem>> qualifierMap = new HashMap<>();

		// The first pass only registers every qualifier, using "-" for entries that have none, so
		// the second pass can look up each group without a null check.
		for (Map.Entry<String, String> entry : propertyAnnotation.entrySet()) {
			JsonNode obj = new ObjectMapper().readTree(entry.getValue());
			for (int i = 0; i < obj.size(); i++) {
				JsonNode item = obj.get(i);
				if (item.has("qualifier"))
					qualifierMap.put(item.get("qualifier").asText(), new HashMap<>());
				else
					qualifierMap.put("-", new HashMap<>());
			}
		}

		for (Map.Entry<String, String> entry : propertyAnnotation.entrySet()) {
			JsonNode obj = new ObjectMapper().readTree(entry.getValue());
			for (int i = 0; i < obj.size(); i++) {
				JsonNode item = obj.get(i);
				if (item.has("qualifier")) {
					HashMap<String, SubItem> props = qualifierMap.get(item.get("qualifier").asText());
					SubItem subItem = new SubItem(item);
					// Entries that map to the same path within one qualifier overwrite each other,
					// and the last one read wins.
					props.put(getValue(subItem.getElement(), entry.getKey()), subItem);
				} else {
					HashMap<String, SubItem> props = qualifierMap.get("-");
					SubItem subItem = new SubItem(item);
					props.put(getValue(subItem.getElement(), entry.getKey()), subItem);
				}
			}
		}

		// Groups come out in HashMap order, so the order of the returned annotations is not fixed.
		for (Map.Entry<String, HashMap<String, SubItem>> entry : qualifierMap.entrySet()) {

			CsdlAnnotation qualifierAnnotation = new CsdlAnnotation();
			qualifierAnnotation.setTerm(getTerm());
			if (entry.getKey().compareToIgnoreCase("-") != 0)
				qualifierAnnotation.setQualifier(entry.getKey());

			// The map returned by sortByPosition replaces the group before iteration, so its
			// iteration order decides the order of the paths.
			entry.setValue(sortByPosition(entry.getValue()));

			CsdlCollection collection = new CsdlCollection();

			List<CsdlExpression> pathList = new ArrayList<>();
			for (Map.Entry<String, SubItem> propertyItem : entry.getValue().entrySet()) {
				pathList.add(new CsdlPropertyPath().setValue(propertyItem.getKey()));
				// An excluded item is followed in the collection by an untyped record carrying its
				// UI.Exclude annotation.
				if (propertyItem.getValue().getExclude())
					pathList.add(new CsdlRecord().setAnnotations(Arrays.asList(propertyItem.getValue().getExcludeAnnotation())));
			}
			collection.setItems(pathList);

			qualifierAnnotation.setExpression(collection);
			annotation.add(qualifierAnnotation);
		}
		return annotation;
	}

	/**
	 * The first dotted segment is replaced by the property name and the rest are joined with
	 * slashes. For example, element "x.address.city" with property "addr" gives
	 * "addr/address/city". A null or dot-free element gives the property alone.
	 */
	public String getValue(String element, String property) {
		if (element != null && element.contains(".")) {
			String val = property;
			String[] dotSplit = element.split(Pattern.quote("."));
			for (int i = 1; i < dotSplit.length - 1; i++) {
				val = val + "/" + dotSplit[i];
			}
			val = val + "/" + dotSplit[dotSplit.length - 1];
			return val;
		} else
			return property;
	}

}
