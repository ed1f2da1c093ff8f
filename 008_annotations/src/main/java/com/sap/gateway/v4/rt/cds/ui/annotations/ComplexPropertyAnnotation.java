package com.sap.gateway.v4.rt.cds.ui.annotations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.olingo.commons.api.edm.provider.CsdlAnnotation;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlCollection;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlRecord;

/**
 * Collects, per property, the JSON array of one UI annotation and turns the items of all
 * properties into entity-level annotations of getTerm().
 */
public abstract class ComplexPropertyAnnotation {

	/** Maps each property name to the JSON text of its annotation array. */
	protected Map<String, String> propertyAnnotation = new HashMap<>();

	public abstract String getTerm();

	public void addPropertyAnnotation(String property, String jsonArray) {
		propertyAnnotation.put(property, jsonArray);
	}

	/**
	 * One annotation per qualifier (items without one go under "-" and stay unqualified), each a
	 * collection of DataField records ordered by position.
	 */
	public List<CsdlAnnotation> getAnnotation() throws IOException {
		List<CsdlAnnotation> annotation = new ArrayList<>();
		HashMap<String, HashMap<String, SubItem>> qualifierMap = new HashMap<>();
		for (Entry<String, String> entry : propertyAnnotation.entrySet()) {
			for (JsonNode item : new ObjectMapper().readTree(entry.getValue())) {
				SubItem subItem = new SubItem(item);
				String qualifier = subItem.getQualifier() != null ? subItem.getQualifier() : "-";
				qualifierMap.computeIfAbsent(qualifier, q -> new HashMap<>()).put(entry.getKey(), subItem);
			}
		}

		for (Entry<String, HashMap<String, SubItem>> entry : qualifierMap.entrySet()) {
			CsdlAnnotation qualifierAnnotation = new CsdlAnnotation().setTerm(getTerm());
			if (entry.getKey().compareToIgnoreCase("-") != 0)
				qualifierAnnotation.setQualifier(entry.getKey());

			List<CsdlExpression> records = new ArrayList<>();
			for (Entry<String, SubItem> propertyItem : sortByPosition(entry.getValue()).entrySet()) {
				DataField field = new DataField(propertyItem.getValue().getValueNode());
				field.setValue(propertyItem.getKey());
				CsdlRecord record = field.getRecord();
				List<CsdlAnnotation> annotations = new ArrayList<>();
				if (propertyItem.getValue().getImportance() != null && propertyItem.getValue().getImportance().getImportance() != null) annotations.add(propertyItem.getValue().getImportance().getAnnotation());
				if (propertyItem.getValue().getExclude()) annotations.add(propertyItem.getValue().getExcludeAnnotation());
				record.setAnnotations(annotations);
				records.add(record);
			}
			qualifierAnnotation.setExpression(new CsdlCollection().setItems(records));
			annotation.add(qualifierAnnotation);
		}
		return annotation;
	}

	/**
	 * Returns the items in the order of their numeric position; items without a position come
	 * last.
	 */
	public HashMap<String, SubItem> sortByPosition(HashMap<String, SubItem> items) {
		HashMap<String, SubItem> sorted = new LinkedHashMap<>();
		items.entrySet().stream()
				.sorted(Comparator.comparing((Entry<String, SubItem> e) -> e.getValue().getPosition(),
						Comparator.nullsLast(Comparator.comparing(Double::valueOf))))
				.forEach(e -> sorted.put(e.getKey(), e.getValue()));
		return sorted;
	}
}
