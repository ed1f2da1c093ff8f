/*
 * Merges per-property FieldGroup JSON into one UI.FieldGroup annotation per qualifier.
 * getAnnotation parses each property's JSON array from propertyAnnotation twice. The first pass
 * creates an empty bucket per qualifier, with "-" standing for none; the second fills each bucket
 * with one SubItem per property. Each bucket then becomes an annotation whose record carries an
 * optional group label plus a Data collection of DataField records.
 */
package com.sap.gateway.v4.rt.cds.ui.annotations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import org.apache.olingo.commons.api.edm.provider.CsdlAnnotation;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlCollection;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPropertyValue;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlRecord;

public class FieldGroup extends ComplexPropertyAnnotation{

	@Override
	public String getTerm() {
		return "UI.FieldGroup";
	}

	@Override
	public List<CsdlAnnotation> getAnnotation() throws JsonProcessingException, IOException {
		
		List<CsdlAnnotation> annotation = new ArrayList<>();
		// Maps qualifier to property name to item. A property with two items under the same
		// qualifier keeps only the later one.
		HashMap<String, HashMap<String, SubItem>> qualifierMap = new HashMap<>();

		// All buckets are created before any are filled. put replaces an existing map, so creating
		// and filling in one pass would drop the items of a qualifier that reappears.
		for (Entry<String, String> entry : this.propertyAnnotation.entrySet()) {
			JsonNode obj = new ObjectMapper().readTree(entry.getValue());

			// Each JSON value must parse to an array; get(i) reads its elements in order.
			for(int i = 0; i < obj.size(); i++) {
				JsonNode item = obj.get(i);
				if (item.has("qualifier")){
					qualifierMap.put( item.get("qualifier").asText(), new HashMap<String, SubItem>());
				} else {
					qualifierMap.put( "-", new HashMap<String, SubItem>());
				}
			}
		}

		for (Entry<String, String> entry : this.propertyAnnotation.entrySet()) {
			JsonNode obj = new ObjectMapper().readTree(entry.getValue());

			for(int i = 0; i < obj.size(); i++) {
				JsonNode item = obj.get(i);
				if (item.has("qualifier")){
					HashMap<String, SubItem> props = 
							qualifierMap.get(item.get("qualifier").asText());
					props.put(entry.getKey(), new SubItem(item));
				} else {
					HashMap<String, SubItem> props = 
							qualifierMap.get("-");
					props.put(entry.getKey(), new SubItem(item));

				}
			}
		}

		for (Entry<String, HashMap<String, SubItem>> entry : qualifierMap.entrySet()) {
			// only the first group label found is used

			CsdlRecord groupLabel  =  new CsdlRecord().setType(null);
			for (Entry<String, SubItem> propertyItem : entry.getValue().entrySet()) {
				// HashMap iteration order, not the properties' positions, decides which label
				// counts as the first.
				if (propertyItem.getValue().getGroupLabel() != null){
					groupLabel = propertyItem.getValue().getGroupLabelAnnotation();
					break;
				}
			}
			CsdlCollection collection = new CsdlCollection();
			CsdlAnnotation qualifierAnnotation = new CsdlAnnotation();
			qualifierAnnotation.setTerm(this.getTerm());
			// The "-" bucket stands for "no qualifier", so its annotation is left unqualified.
			if (entry.getKey().compareToIgnoreCase("-") != 0)	qualifierAnnotation.setQualifier(entry.getKey());

			List<CsdlExpression> records = new ArrayList<>();

			// The loop below emits records in the iteration order of the map returned by
			// sortByPosition.
			entry.setValue(sortByPosition(entry.getValue()));

			for (Entry<String, SubItem> propertyItem : entry.getValue().entrySet()) {
				DataField field = new DataField(propertyItem.getValue().getValueNode());
				field.setValue(propertyItem.getKey());

				CsdlRecord record  = field.getRecord();
				List<CsdlAnnotation> annotations = new ArrayList<>();
				// Importance is added only when both the importance object and its value are
				// non-null.
				if (propertyItem.getValue().getImportance() != null && propertyItem.getValue().getImportance().getImportance() != null) annotations.add(propertyItem.getValue().getImportance().getAnnotation());
				if (propertyItem.getValue().getExclude() == true) annotations.add(propertyItem.getValue().getExcludeAnnotation());

				record.setAnnotations(annotations);
				records.add(record);			

				propertyItem.getValue().getExcludeAnnotation();
				propertyItem.getValue().getGroupLabelAnnotation();


			}
			collection.setItems(records);
			// Data is appended to the chosen label record, or to the empty default when no item
			// had a label. It therefore comes after any label properties.
			groupLabel.getPropertyValues().add( 			
					new CsdlPropertyValue().setProperty("Data").setValue(collection));
			qualifierAnnotation.setExpression(groupLabel);
			annotation.add(qualifierAnnotation);
		}
		return annotation;

	}
}
