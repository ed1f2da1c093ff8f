/*
 * Converts the CDS annotations of one artifact into Olingo CSDL annotation groups, and works out
 * which vocabulary namespaces need an alias. getAnnotations reads each annotation's JSON value and
 * sorts it by the identifier's name: UI, Consumption and ObjectModel, plus Semantics for
 * properties. It then either adds terms to one group aimed at the entity or creates one-term
 * groups aimed at single properties. Data that spans several properties, such as line items,
 * filters, semantic keys and address parts, is gathered while properties are scanned and emitted
 * as entity terms afterwards. getVocabulariesToBeAliased applies the same identifier tests to pick
 * namespace-to-alias pairs.
 */
package com.sap.gateway.v4.rt.cds.ui.annotations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.jds.cds.model.CdsArtifact;
import com.sap.jds.cds.model.annotations.CdsAnnotation;
import com.sap.jds.cds.model.assoc.CdsEntityElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.olingo.commons.api.edm.provider.CsdlAnnotation;
import org.apache.olingo.commons.api.edm.provider.CsdlAnnotations;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlExpression;
import org.apache.olingo.commons.api.ex.ODataException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*********************************************************************************************
* 
* Processes Annotations by converting from annotations in cds to UI Vocabulary Annotations in Olingo Annotations...
* 
*
**********************************************************************************************/
public class UIAnnotationsProcessor {

	/*************************************************************
	 * Gets Annotations based on artifact....
	 *
	 *************************************************************/
	
	final static Logger logger = LoggerFactory.getLogger(UIAnnotationsProcessor.class);
	
	/**
	 * Returns the property-targeted groups in scan order, followed by the single entity-targeted
	 * group. Parse failures are logged rather than thrown, so a bad annotation drops only its own
	 * output. The only listed checked exception, ODataException, is never thrown directly in this
	 * body.
	 */
	@SuppressWarnings("unchecked")
	public static List<CsdlAnnotations> getAnnotations(CdsArtifact artifact) throws ODataException {

		logger.debug("Initializing annotations for "+artifact.getTableName());
		List<CsdlAnnotations> annotations = new ArrayList<CsdlAnnotations>();
		// Holds every term aimed at the entity itself; it is appended to the result only at the
		// very end.
		CsdlAnnotations annotation = new CsdlAnnotations(); 

		// Olingo's CsdlAnnotations hands back its own backing list here, so each add below lands
		// directly in the entity group.
		List<CsdlAnnotation> entityAnnotations = annotation.getAnnotations();

		// The target is the table name with every "::" replaced by "._.", so "a.b::Orders" becomes
		// "a.b._.Orders". Property targets below use the same rewrite, so the two must stay
		// in step.
		annotation.setTarget(artifact.getTableName().replaceAll("::", "._."));

		// Entity-level pass. Each test further on is a plain substring match on the raw JSON text
		// rather than a key lookup, so one value can trigger several branches.
		for (Iterator<CdsAnnotation> iterator = artifact.getAnnotations().iterator(); iterator.hasNext();) {
			// Reset for every annotation, so the "unsupported" log reports on this value alone.
			Boolean isValidAnnotation = false;
			CdsAnnotation cdsannotation = iterator.next();

			//  If value is UI 
			if (cdsannotation.getIdentifier().getTableName().contains("UI")) {
				try {
					String value = cdsannotation.getValue();
					// The headerInfo and chart tests are independent, so a value naming both
					// produces both annotations.
					if (value.contains("headerInfo")){
						ObjectMapper mapper = new ObjectMapper();
						JsonNode node = mapper.readTree(value);

						// findValue searches the tree recursively, so the first "headerInfo" field
						// below the first "value" field is taken, however deeply nested it is.
						HeaderInfo headerInfo = new HeaderInfo(node.findValue("value").findValue("headerInfo"));

						entityAnnotations.add(headerInfo.getAnnotation());
						isValidAnnotation = true;
						logger.debug("HeaderInfo annotation added for artifact "+artifact.getTableName());

					} if (value.contains("chart")){
						// Chart yields a collection of annotations rather than a single one, hence
						// addAll.
						Chart chart = new Chart(new ObjectMapper().readTree(value).findValue("value").findValue("chart"));
						entityAnnotations.addAll(chart.getAnnotation());
						isValidAnnotation = true;
						logger.debug("Chart annotation added for entity "+artifact.getTableName());
					}
					if (!isValidAnnotation){
						logger.error("Unsupported annotations - "+value);
					}

				} catch (IOException e) {
					// A JSON parse error skips only the rest of this annotation; anything already
					// added from the same value stays in the entity group.
					logger.error(
							"JSON Parsing Exception " + e.getLocalizedMessage(), e);
				}
			} else if (cdsannotation.getIdentifier().getTableName().contains("Consumption")) {
				try {
					String value = cdsannotation.getValue();
					if (value.contains("labelElement")){
						// asText flattens the node to a string, so a number or boolean label is
						// passed on as its text form.
						String label =  new ObjectMapper().readTree(value).findValue("value").findValue("labelElement").asText();
						entityAnnotations.add(getCsdlAnnotationFromJavaObject("labelElement", label));
						isValidAnnotation = true;
						logger.debug("LabelElement annotation added for artifact "+artifact.getTableName());
					}
					if (value.contains("quickInfoElement")){
						String quickInfo =  new ObjectMapper().readTree(value).findValue("value").findValue("quickInfoElement").asText();
						entityAnnotations.add(getCsdlAnnotationFromJavaObject("quickInfoElement", quickInfo));
						isValidAnnotation = true;
						logger.debug("quickInfoElement annotation added for artifact "+artifact.getTableName());
					} 
					if (value.contains("semanticObject")){
						String semanticObject =  new ObjectMapper().readTree(value).findValue("value").findValue("semanticObject").asText();
						entityAnnotations.add(getCsdlAnnotationFromJavaObject("semanticObject", semanticObject));
						isValidAnnotation = true;
						logger.debug("semanticObject annotation added for artifact "+artifact.getTableName());
					} 
					if (!isValidAnnotation){
						logger.error("Unsupported annotations - "+value);
					}
				} catch (IOException e) {
					logger.error("JSON Parsing Exception "+ e.getLocalizedMessage(),e);
				}
			} else if (cdsannotation.getIdentifier().getTableName().contains("ObjectModel")) {
				try {
					String value = cdsannotation.getValue();
					// For a JSON boolean, asText gives "true" or "false", and that string is what
					// the helper receives.
					if (value.contains("createEnabled")){
						String createEnabled =  new ObjectMapper().readTree(value).findValue("value").findValue("createEnabled").asText();
						entityAnnotations.add(getCsdlAnnotationFromJavaObject("createEnabled", createEnabled));
						isValidAnnotation = true;
						logger.debug("createEnabled annotation added for artifact "+artifact.getTableName());
					}
					if (value.contains("updateEnabled")){
						String updateEnabled =  new ObjectMapper().readTree(value).findValue("value").findValue("updateEnabled").asText();
						entityAnnotations.add(getCsdlAnnotationFromJavaObject("updateEnabled", updateEnabled));
						isValidAnnotation = true;
						logger.debug("updateEnabled annotation added for artifact "+artifact.getTableName());
					} 
					if (value.contains("deleteEnabled")){
						String deleteEnabled =  new ObjectMapper().readTree(value).findValue("value").findValue("deleteEnabled").asText();
						entityAnnotations.add(getCsdlAnnotationFromJavaObject("deleteEnabled", deleteEnabled));
						isValidAnnotation = true;
						logger.debug("deleteEnabled annotation added for artifact "+artifact.getTableName());
					} 
					if (!isValidAnnotation){
						logger.error("Unsupported annotations - "+value);
					}

				} catch (IOException e) {
					logger.error(
							"JSON Parsing Exception " + e.getLocalizedMessage(), e);
				}
			} 
			// Also reached for identifiers matching none of the three names, such as an
			// entity-level Semantics annotation, which this pass never converts.
			if (!isValidAnnotation){
				logger.error("Unsupported annotations - "+cdsannotation.getValue());
			}

		}

		/***LineItem and other Annotations related to Entity Properties ******/

		try {
			// These collectors take one JSON fragment per property and are turned into annotations
			// only after every property has been scanned, at the flush below.
			ComplexPropertyAnnotation lineItem = new LineItem();
			ComplexPropertyAnnotation fieldGroup = new FieldGroup();
			ComplexPropertyAnnotation identification = new Identification();
			ComplexPropertyAnnotation statusInfo = new StatusInfo();
			ComplexPropertyAnnotation selectionField = new SelectionField();
			ComplexPropertyAnnotation contact  = new Contact();
			// Property names whose Consumption filter is mandatory, gathered across all properties
			// into a single entity-level filter term.
			List<String> requiresFilter = new ArrayList<String>();
			// Each entry is a two-element list: the property name, then a
			// Common.FilterExpressionType value.
			List<List<Object>> filterExpressionRestrictions = new ArrayList<List<Object>>();
			// Semantic keys from all properties in scan order; duplicates are kept.
			List<String> semanticKeys = new ArrayList<String>();
			

			// Temporary list which holds all the communication address which then eventually get used in annotations
			// 0- street
			// 1- city
			// 2- region
			// 3- zipcode
			// 4- country
			// 5- postbox
			// 7- label
			// 8- type (1 work, 2 home, 4 other)
			List<String> communicationAddress = Arrays.asList(new String[9]);

			// Property-level pass. Any exception from here on skips the rest of the scan and the
			// whole flush step, but the entity group is still returned with whatever it already
			// holds.
			for (Iterator<CdsEntityElement> propertyIterator = artifact.getEntityElements().iterator(); propertyIterator.hasNext();) {
				CdsEntityElement property = propertyIterator.next();

				for (Iterator<CdsAnnotation> annotationIterator = property.getAnnotations().iterator(); annotationIterator.hasNext();) {
					CdsAnnotation cdsannotation = annotationIterator.next();

					String value = cdsannotation.getValue();

					logger.debug("Searching for annotation on Property "+property.getName());

					// For table "a.b::Orders" and property "id", the target is "a.b._.Orders/id",
					// matching the entity target's rewrite plus a slash and the property name.
					String propertyTarget = artifact.getTableName().replaceAll("::", "._." )+"/" +property.getName();
					
					//  If value is UI 
					if (cdsannotation.getIdentifier().getTableName().contains("UI")) {
						if (value.contains("lineItem")){
							// The lineItem subtree is written back to JSON text with toString, so
							// the collector receives a string, not a node.
							lineItem.addPropertyAnnotation(property.getName(),  new ObjectMapper().readTree(value).findValue("value").findValue("lineItem").toString());
							logger.debug("Line Item annotation added for property "+property.getName());

						}
						if (value.contains("identification")){
							identification.addPropertyAnnotation(property.getName(), new ObjectMapper().readTree(value).findValue("value").findValue("identification").toString());
							logger.debug("Identification annotation added for property "+property.getName());
						}
						if (value.contains("statusInfo")){
							statusInfo.addPropertyAnnotation(property.getName(),new ObjectMapper().readTree(value).findValue("value").findValue("statusInfo").toString());
							logger.debug("StatusInfo annotation added for property "+property.getName());
						}
						if (value.contains("fieldGroup")){
							fieldGroup.addPropertyAnnotation(property.getName(),new ObjectMapper().readTree(value).findValue("value").findValue("fieldGroup").toString());
							logger.debug("FieldGroup annotation added for property "+property.getName());
						}
						if (value.contains("selectionField")){
							selectionField.addPropertyAnnotation(property.getName(),new ObjectMapper().readTree(value).findValue("value").findValue("selectionField").toString());
							logger.debug("Selection Field annotation added for property "+property.getName());
						}
						if (value.contains("dataPoint")){
							// Unlike the collectors, a data point becomes an entity-level term at
							// once, one per property that carries it.
							DataPoint dataPoint = new DataPoint(property.getName(),new ObjectMapper().readTree(value).findValue("value").findValue("dataPoint"));
							entityAnnotations.add(dataPoint.getAnnotation());
							logger.debug("Data Point annotation added for property "+property.getName());
						}

						// These six flags each create a separate group aimed at the property, with
						// a null value. getCsdlAnnotationFromJavaObject then takes the no-value
						// expression path, and a property with two flags gets two groups with the
						// same target.
						if (value.contains("hidden")){
							annotations.add(wrapInCsdlAnnotations(propertyTarget, "hidden",null));
						} 
						if (value.contains("readOnly")){
							annotations.add(wrapInCsdlAnnotations(propertyTarget, "readOnly",null));
						} 
						if (value.contains("optional")){
							annotations.add(wrapInCsdlAnnotations(propertyTarget, "optional",null));
						} 
						if (value.contains("mandatory")){
							annotations.add(wrapInCsdlAnnotations(propertyTarget, "mandatory",null));
						} 
						if (value.contains("masked")){
							annotations.add(wrapInCsdlAnnotations(propertyTarget, "masked",null));
						}
						if (value.contains("multiLineText")){
							annotations.add(wrapInCsdlAnnotations(propertyTarget, "multiLineText",null));
						}

					}          		

					/***********************************************************************************
					 * If value is semantics  for entity properties only
					 * a) Communication Vocabilary 
					 * 		ContactType
					 * 		Address of type Address
					 * b) Measure Annotations
					 * 		unit of measure
					 * 		amount with currency 
					 ***********************************************************************************/
					else if (cdsannotation.getIdentifier().getTableName().contains("Semantics")) {

						if ( value.contains("contact")){
							// Contact receives the whole "value" node as text, not a "contact"
							// subtree.
							contact.addPropertyAnnotation(property.getName(),  new ObjectMapper().readTree(value).findValue("value").toString());

						} 
						//unit of measure
						/*   
						 		@Semantics {quantity: {unitOfMeasure: salesPerUnit, valueDecimal: 5}}
						*/
						if ( value.contains("quantity")){
							// The quantity node is searched recursively for unitOfMeasure, and
							// that text becomes the property's unitOfMeasure term.
							JsonNode quantity = new ObjectMapper().readTree(value).findValue("value").findValue("quantity");

							String unitOfMeasure = quantity.findValue("unitOfMeasure").asText();
							annotations.add(wrapInCsdlAnnotations(propertyTarget,"unitOfMeasure",unitOfMeasure));

							logger.debug("unitOfMeasure annotation added for artifact "+artifact.getTableName());
						}
						/*
				        	@Semantics {amount.currencyCode: 'currency'}
						 */
						if (( value.contains("amount"))){
							// The currency code is looked up anywhere under the amount node, so
							// the dotted form amount.currencyCode from the example yields the same
							// term.
							JsonNode amount = new ObjectMapper().readTree(value).findValue("value").findValue("amount");
							String currency = amount.findValue("currencyCode").asText();
							annotations.add(wrapInCsdlAnnotations(propertyTarget,"currencyCode",currency));

							logger.debug("unitOfMeasure annotation added for artifact "+artifact.getTableName());

						}
						//Address - Add into JSON String list based index will be filled.
						/*
					        @Semantics {address: {street: addresses.street,city: addresses.city,region: addresses.region,zipcode: addresses.zipcode,
					                    country: addresses.country,postbox: addresses.postbox,type: addresses.type}}
					        @Semantics {address: {street: street,city: city,region: region,zipcode: zipcode,
					                            country: country,postbox: postbox,type: type}}
						 */

						if (( value.contains("address"))){
							// Each address part records the name of the property that carries it
							// in the fixed slot for that part. A later property carrying the same
							// part replaces the earlier name.
							JsonNode address = new ObjectMapper().readTree(value).findValue("value").findValue("address");

							// has checks only the direct children of the address node, while the
							// type lookup below searches recursively.
							if (address.has("street")) 
								communicationAddress.set(0, property.getName());
							if (address.has("city")) 
								communicationAddress.set(1, property.getName());
							if (address.has("region")) 
								communicationAddress.set(2, property.getName());
							if (address.has("zipcode")) 
								communicationAddress.set(3, property.getName());
							if (address.has("country")) 
								communicationAddress.set(4, property.getName());
							if (address.has("postbox")) 
								communicationAddress.set(5, property.getName());
							if (address.has("label")) 
								communicationAddress.set(7, property.getName());
							if (address.has("type")){ 
								String contactType = address.findValue("type").asText();
                     			// Case-insensitive mapping: "work" gives "1", "HOME" gives "2",
                     			// and any other text, such as "billing", gives "4".
                     			if (contactType.equalsIgnoreCase("Work"))
	                    			 contactType = "1";
                     			else if (contactType.equalsIgnoreCase("Home"))
	                    			 contactType = "2";
	                     		else  
	                     			 contactType = "4";
								// Slot 8 is set whenever a property has an address annotation,
								// with "4" when no type is given. That slot alone decides whether
								// the address term is emitted.
								communicationAddress.set(8, contactType);
							}
							else  
								communicationAddress.set(8, "4");

						}
					}
					/***********************************************************************************
					 * Consumption annotations for the Entity Properties:
					 * label, quick info, filter, semantic object and semantic key
					 ***********************************************************************************/
					else if (cdsannotation.getIdentifier().getTableName().contains("Consumption")) {
						if (value.contains("labelElement")){
							String label =  new ObjectMapper().readTree(value).findValue("value").findValue("labelElement").asText();
							annotations.add(wrapInCsdlAnnotations(propertyTarget,"labelElement",label));
							logger.debug("LabelElement annotation added for artifact "+artifact.getTableName());
						}
						if (value.contains("quickInfoElement")){
							String quickInfo =  new ObjectMapper().readTree(value).findValue("value").findValue("quickInfoElement").asText();
							annotations.add(wrapInCsdlAnnotations(propertyTarget,"quickInfoElement",quickInfo));
							logger.debug("QuickInfoElement annotation added for artifact "+artifact.getTableName());
						}
						/*
							@Consumption.filter: 
								a) if mandatory then add the property name into a list.
								b) otherwise map selectionType and multipleSelections to a filter expression restriction.
								
						*/
						if (value.contains("filter")){
							// Only the first "filter" field under "value" is read.
							JsonNode jsonNode = new ObjectMapper().readTree(value).findValue("value").findValue("filter");
							// A mandatory filter takes precedence, and its selectionType is then
							// ignored.
							if (jsonNode.path("mandatory").asBoolean()) {
								// A mandatory filter is recorded only by name. Its selectionType,
								// if any, plays no part in the result.
								requiresFilter.add(property.getName());
							}
							else if(jsonNode.has("selectionType")) {
								String selectionType = jsonNode.findValue("selectionType").asText();
								// When multipleSelections is absent it counts as "true". This
								// gives SINGLE with "true" as MultiValue, SINGLE with anything
								// else as SingleValue, and any other selection type with "false"
								// as SingleInterval, with anything else as MultiRange.
								String multipleSelections = "true";
								if(jsonNode.has("multipleSelections")) {
									multipleSelections = jsonNode.findValue("multipleSelections").asText();
								} 
								String filterRestrictionType = "Common.FilterExpressionType/";
								// The comparisons are case-sensitive: "single" in lower case falls
								// to the interval branch.
								if (selectionType.equals("SINGLE")) {
									if (multipleSelections.equals("true")) {
										filterRestrictionType += "MultiValue";
									}
									else {
										filterRestrictionType += "SingleValue";
									}
								}
								else {
									if (multipleSelections.equals("false")) {
										filterRestrictionType += "SingleInterval";
									}
									else {
										filterRestrictionType += "MultiRange";
									}
								}
								
								// For example, property "date" with selectionType "INTERVAL" and
								// multipleSelections false stores ["date",
								// "Common.FilterExpressionType/SingleInterval"].
								List<Object> filterExpressionRestrictionTypes = new ArrayList<Object>();
								filterExpressionRestrictionTypes.add(property.getName());
								filterExpressionRestrictionTypes.add(filterRestrictionType);
								filterExpressionRestrictions.add(filterExpressionRestrictionTypes);
							}
						}
						if (value.contains("semanticObject")){
							String semanticObject =  new ObjectMapper().readTree(value).findValue("value").findValue("semanticObject").asText();
							annotations.add(wrapInCsdlAnnotations(propertyTarget,"semanticObject",semanticObject));
							logger.debug("semanticObject annotation added for artifact "+artifact.getTableName());
						}
						if (value.contains("semanticKey")){
							// elements() walks the array's items in order, or an object's field
							// values. Each item is added as text, so a semanticKey of ["a","b"]
							// adds "a" then "b".
							Iterator<JsonNode> semanticKeyJsonNode = new ObjectMapper().readTree(value).findValue("value").findValue("semanticKey").elements();
							while (semanticKeyJsonNode.hasNext()) {
								semanticKeys.add(semanticKeyJsonNode.next().asText());
							}
						}
					}					
					/***********************************************************************************
					 * ObjectModel annotations for the Entity Properties
					*/
					else if (cdsannotation.getIdentifier().getTableName().contains("ObjectModel")) {

						//text
						//virtualElement
						if (value.contains("text")){
							JsonNode jsonNode = new ObjectMapper().readTree(value).findValue("value").findValue("text");
							// val stays null when neither element nor association is present, and
							// the term is then built by the no-value helper overload.
							String val = null;
							if (jsonNode.has("element")) {
								// element is checked before association, so it wins when both are
								// given.
								val = jsonNode.findValue("element").asText();
							} else if (jsonNode.has("association")){
								val = jsonNode.findValue("association").asText();
							}
							annotations.add(wrapInCsdlAnnotations(propertyTarget,"ObjectModel.text",val));
							logger.debug("ObjectModel.text annotation added for artifact "+artifact.getTableName());
						}
						if (value.contains("virtualElement")){
							// Like the UI flags, virtualElement carries no value and gets its own
							// group aimed at the property.
							annotations.add(wrapInCsdlAnnotations(propertyTarget,"virtualElement",null));
							logger.debug("virtualElement annotation added for artifact "+artifact.getTableName());
						}
					}
				}
			}

			// Collectors are flushed in this fixed order, which sets the order of their terms in
			// the entity group; a collector fed nothing contributes whatever its getAnnotation
			// returns for that case.
			entityAnnotations.addAll(lineItem.getAnnotation());
			entityAnnotations.addAll(identification.getAnnotation());
			entityAnnotations.addAll(statusInfo.getAnnotation());
			entityAnnotations.addAll(contact.getAnnotation());
			entityAnnotations.addAll(fieldGroup.getAnnotation());
			entityAnnotations.addAll(selectionField.getAnnotation());
			
			
			// Emitted only when at least one property has a mandatory filter. The helper receives
			// the three-element list true, true, then the list of names.
			if( !requiresFilter.isEmpty()) {
				List<Object> values = new ArrayList<Object>();
				values.add(true);
				values.add(true);
				values.add(requiresFilter);
				entityAnnotations.add(getCsdlAnnotationFromJavaObject("filter", values)); 
			}
			// One entity term covers the restrictions of all properties at once.
			if (!filterExpressionRestrictions.isEmpty()) {
				entityAnnotations.add(getCsdlAnnotationFromJavaObject("filterExpressionRestrictions", filterExpressionRestrictions));
			}
			if (!semanticKeys.isEmpty()) {
				entityAnnotations.add(getCsdlAnnotationFromJavaObject("semanticKey", semanticKeys));
			}
			// Parts never seen stay null in the list handed over. Slot 6 is never written, so it
			// is always null.
			if (communicationAddress.get(8) != null) {
				entityAnnotations.add(getCsdlAnnotationFromJavaObject("address", communicationAddress));
			}
			
		} catch (JsonProcessingException e) {
			// Logged only; the caller still receives the groups built before the failure.
			logger.error("JSON Parsing Exception " + e.getLocalizedMessage(), e);
		} catch (Exception e) {
			// Catches runtime failures such as a missing JSON field in the property pass, so the
			// method still returns its partial result.
			logger.error(e.getMessage(), e);
		}
		// Appended last, so the entity group always follows every property-targeted group in the
		// list.
		annotations.add(annotation);
		return annotations;
	}

	/*************************************************************
	 * Generates the list of Vocabularies to be aliased based on CdsArtifact annotations....
	 *************************************************************/
	public static HashMap<String,String> getVocabulariesToBeAliased(CdsArtifact artifact) {
		// Keyed by namespace, so repeated hits for the same vocabulary collapse into one entry.
		HashMap<String,String> vocabulariesToBeAliased = new HashMap<String,String>();
		
		// Entity-level scan with the same else-if order as getAnnotations: a name containing both
		// "UI" and "Consumption" counts as UI only. Semantics is not tested here, because its
		// terms are produced only for properties.
		for (Iterator<CdsAnnotation> iterator = artifact.getAnnotations().iterator(); iterator.hasNext();) {
			CdsAnnotation cdsannotation = iterator.next();
			
			// Scan for UI Annotations
			if (cdsannotation.getIdentifier().getTableName().contains("UI")) {
				vocabulariesToBeAliased.put("com.sap.vocabularies.UI.v1", "UI");
				
			// Scan for @Consumption
			} else if (cdsannotation.getIdentifier().getTableName().contains("Consumption")) {
				vocabulariesToBeAliased.put("com.sap.vocabularies.Common.v1", "Common");
				vocabulariesToBeAliased.put("Org.OData.Capabilities.V1", "Capabilities");
		
			// Scan for ObjectModel annotations
			} else if (cdsannotation.getIdentifier().getTableName().contains("ObjectModel")) {
				vocabulariesToBeAliased.put("Org.OData.Capabilities.V1", "Capabilities");
				vocabulariesToBeAliased.put("Org.OData.Core.V1", "Core");			
			} 
		}
		
		// Only the property scan is guarded. A failure here discards the aliases found at entity
		// level as well and returns an empty map.
		try {
			for (Iterator<CdsEntityElement> propertyIterator = artifact.getEntityElements().iterator(); propertyIterator.hasNext();) {
				CdsEntityElement property = propertyIterator.next();

				for (Iterator<CdsAnnotation> annotationIterator = property.getAnnotations().iterator(); annotationIterator.hasNext();) {
					CdsAnnotation cdsannotation = annotationIterator.next();

					// Scan for UI Annotations
					if (cdsannotation.getIdentifier().getTableName().contains("UI")) {
						vocabulariesToBeAliased.put("com.sap.vocabularies.UI.v1", "UI");

						// Scan for @Semantics
					} else if (cdsannotation.getIdentifier().getTableName().contains("Semantics")) {
						// Semantics on a property always brings in both Measures and
						// Communication, whichever of quantity, amount, contact or address it
						// holds.
						vocabulariesToBeAliased.put("Org.OData.Measures.V1", "Measures");
						vocabulariesToBeAliased.put("com.sap.vocabularies.Communication.v1", "Communication");
						
						// Scan for @Consumption
					} else if (cdsannotation.getIdentifier().getTableName().contains("Consumption")) {
						vocabulariesToBeAliased.put("com.sap.vocabularies.Common.v1", "Common");
						vocabulariesToBeAliased.put("Org.OData.Capabilities.V1", "Capabilities");

						// Scan for ObjectModel annotations
					} else if (cdsannotation.getIdentifier().getTableName().contains("ObjectModel")) {
						vocabulariesToBeAliased.put("Org.OData.Capabilities.V1", "Capabilities");
						vocabulariesToBeAliased.put("Org.OData.Core.V1", "Core");			
					} 
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// A fresh empty map is returned in place of the partly filled one.
			return new HashMap<String,String>();
		}
		
		return vocabulariesToBeAliased;
	}

	///////////private methods///////////////////////////

	private static CsdlAnnotations wrapInCsdlAnnotations(String target, String keyword, Object javaObject){
		// Creates a new group holding exactly one term, so repeated calls for the same target
		// yield separate groups rather than merging.
		CsdlAnnotations csdlAnnotations = new CsdlAnnotations().setTarget(target);
		csdlAnnotations.getAnnotations().add(getCsdlAnnotationFromJavaObject(keyword, javaObject));
		return csdlAnnotations;
	}

	/**
	 * The term name comes from the keyword alone; the value only shapes the expression.
	 */
	private static CsdlAnnotation getCsdlAnnotationFromJavaObject(String keyword, Object javaObject){

		String term = CsdlExpressionCreationHelper.getTerm(keyword);
		CsdlExpression expression;

		// A null value selects the one-argument helper overload, used for flags such as "hidden"
		// and for a text annotation with no element or association.
		if (javaObject != null) {
			expression = CsdlExpressionCreationHelper.getExpression(keyword, javaObject);
		}else{
			expression = CsdlExpressionCreationHelper.getExpression(keyword);
		}

		return new CsdlAnnotation().setTerm(term).setExpression(expression);
	}




}
