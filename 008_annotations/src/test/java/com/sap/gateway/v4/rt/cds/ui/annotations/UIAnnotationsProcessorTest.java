package com.sap.gateway.v4.rt.cds.ui.annotations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.jds.cds.model.CdsArtifact;
import com.sap.jds.cds.model.CdsArtifactKind;
import com.sap.jds.cds.model.CdsIdentifier;
import com.sap.jds.cds.model.DBColumn;
import com.sap.jds.cds.model.annotations.CdsAnnotation;
import com.sap.jds.cds.model.assoc.CdsEntityElement;
import com.sap.jds.cds.model.assoc.CdsField;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.edm.provider.CsdlAnnotation;
import org.apache.olingo.commons.api.edm.provider.CsdlAnnotations;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlAnnotationPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlCollection;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPropertyPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlRecord;
import org.junit.jupiter.api.Test;

/** Drives UIAnnotationsProcessor with one annotated CDS entity, as CDSEdmProvider does. */
class UIAnnotationsProcessorTest {

	static final String ENTITY = "demo._.Ctx.Orders";
	static final String COMMON = "com.sap.vocabularies.Common.v1.";

	static CdsArtifact orders() {
		CdsArtifact orders = new CdsArtifact(new CdsIdentifier("DEMO", "demo::Ctx.Orders"), CdsArtifactKind.ENTITY);
		annotate(orders.getAnnotations(), "UI", "{'headerInfo':{'typeName':'Order','title':{'value':'name'}},"
				+ "'chart':[{'qualifier':'c1','chartType':'COLUMN_STACKED','dimensions':['name'],'measures':['amount'],"
				+ "'measureAttributes':[{'measure':'amount','role':'AXIS_1','asDataPoint':true}]}]}");
		annotate(orders.getAnnotations(), "Consumption", "{'labelElement':'name','quickInfoElement':'descr','semanticObject':'SalesOrder'}");
		annotate(orders.getAnnotations(), "ObjectModel", "{'createEnabled':true,'updateEnabled':true,'deleteEnabled':false}");
		element(orders, "id", "UI", "{'lineItem':[{'position':20,'importance':'HIGH','exclude':true}],"
				+ "'identification':[{'position':10}],'selectionField':[{'position':10,'element':'a.b.c'}]}");
		element(orders, "name", "UI", "{'lineItem':[{'position':10,'label':'Name'},{'qualifier':'q','position':1}],"
				+ "'fieldGroup':[{'qualifier':'g1','groupLabel':'General','position':10}],'statusInfo':[{'position':1}]}");
		annotate(element(orders, "descr", "UI", "{'hidden':true}"), "Semantics", "{'contact':{'type':'PERSON'},'eMail':{'type':'WORK'}}");
		annotate(orders.getEntityElements().get(1).getAnnotations(), "ObjectModel", "{'text':{'element':'descr'}}");
		annotate(orders.getEntityElements().get(1).getAnnotations(), "Semantics", "{'contact':{'type':'PERSON'},'name':{'fullName':true}}");
		annotate(element(orders, "amount", "UI", "{'dataPoint':{'title':'Amount','targetValue':100},'readOnly':true}"),
				"Semantics", "{'amount':{'currencyCode':'currency'}}");
		annotate(element(orders, "quantity", "UI", "{'mandatory':true}"), "Semantics", "{'quantity':{'unitOfMeasure':'unit'}}");
		return orders;
	}

	static List<CdsAnnotation> element(CdsArtifact artifact, String name, String annotation, String value) {
		CdsEntityElement element = new CdsField(name, name.equals("id"), true, new DBColumn(name, DBColumn.Type.NVARCHAR, 20, -1, -1));
		artifact.getEntityElements().add(element);
		annotate(element.getAnnotations(), annotation, value);
		return element.getAnnotations();
	}

	static void annotate(List<CdsAnnotation> annotations, String name, String value) {
		annotations.add(new CdsAnnotation(new CdsIdentifier("DEMO", name), "{\"value\":" + value.replace('\'', '"') + "}"));
	}

	static CsdlAnnotation find(String target, String term, String qualifier) throws Exception {
		return UIAnnotationsProcessor.getAnnotations(orders()).stream().filter(a -> a.getTarget().equals(target))
				.flatMap(a -> a.getAnnotations().stream())
				.filter(a -> a.getTerm().equals(term) && Objects.equals(a.getQualifier(), qualifier)).findFirst().get();
	}

	static CsdlExpression property(CsdlExpression record, String name) {
		return ((CsdlRecord) record).getPropertyValues().stream().filter(p -> p.getProperty().equals(name)).findFirst().get().getValue();
	}

	static List<CsdlExpression> items(CsdlExpression collection) {
		return ((CsdlCollection) collection).getItems();
	}

	static String text(CsdlExpression expression) {
		if (expression instanceof CsdlConstantExpression) return ((CsdlConstantExpression) expression).getValue();
		if (expression instanceof CsdlPath) return ((CsdlPath) expression).getValue();
		if (expression instanceof CsdlPropertyPath) return ((CsdlPropertyPath) expression).getValue();
		return ((CsdlAnnotationPath) expression).getValue();
	}

	@Test
	void headerInfoAndChart() throws Exception {
		CsdlExpression header = find(ENTITY, "UI.HeaderInfo", null).getExpression();
		assertEquals("Order", text(property(header, "TypeName")));
		assertEquals("name", text(property(property(header, "Title"), "Value")));
		CsdlExpression chart = find(ENTITY, "UI.Chart", "c1").getExpression();
		assertEquals("UI.ChartType/ColumnStacked", text(property(chart, "ChartType")));
		assertEquals("name", text(items(property(chart, "Dimensions")).get(0)));
		CsdlExpression measure = items(property(chart, "MeasureAttributes")).get(0);
		assertEquals("UI.ChartMeasureRoleType/Axis1", text(property(measure, "Role")));
		assertEquals("@UI.DataPoint#amount", text(property(measure, "DataPoint")));
	}

	@Test
	void consumptionAndCapabilities() throws Exception {
		assertEquals("name", text(find(ENTITY, COMMON + "Label", null).getExpression()));
		assertEquals("descr", text(find(ENTITY, COMMON + "QuickInfo", null).getExpression()));
		assertEquals("SalesOrder", text(find(ENTITY, COMMON + "SemanticObject", null).getExpression()));
		assertEquals("true", text(property(find(ENTITY, "Capabilities.InsertRestrictions", null).getExpression(), "Insertable")));
		assertEquals("false", text(property(find(ENTITY, "Capabilities.DeleteRestrictions", null).getExpression(), "Deletable")));
	}

	@Test
	void lineItemsOrderedByPositionPerQualifier() throws Exception {
		List<CsdlExpression> lineItems = items(find(ENTITY, "UI.LineItem", null).getExpression());
		assertEquals(List.of("name", "id"), lineItems.stream().map(r -> text(property(r, "Value"))).collect(Collectors.toList()));
		assertEquals("UI.DataField", ((CsdlRecord) lineItems.get(0)).getType());
		List<CsdlAnnotation> idAnnotations = ((CsdlRecord) lineItems.get(1)).getAnnotations();
		assertEquals("UI.ImportanceType/High", text(idAnnotations.get(0).getExpression()));
		assertEquals("UI.Exclude", idAnnotations.get(1).getTerm());
		assertEquals(CsdlConstantExpression.ConstantExpressionType.Bool, ((CsdlConstantExpression) idAnnotations.get(1).getExpression()).getType());
		assertEquals("true", text(idAnnotations.get(1).getExpression()));
		assertEquals(1, items(find(ENTITY, "UI.LineItem", "q").getExpression()).size());
		assertEquals("id", text(property(items(find(ENTITY, "UI.Identification", null).getExpression()).get(0), "Value")));
		assertEquals("name", text(property(items(find(ENTITY, "UI.StatusInfo", null).getExpression()).get(0), "Value")));
	}

	@Test
	void fieldGroupSelectionFieldsAndDataPoint() throws Exception {
		CsdlExpression group = find(ENTITY, "UI.FieldGroup", "g1").getExpression();
		assertEquals("General", text(property(group, "Label")));
		assertEquals("name", text(property(items(property(group, "Data")).get(0), "Value")));
		assertEquals("id/a/c", text(items(find(ENTITY, "UI.SelectionFields", null).getExpression()).get(0)));
		CsdlExpression dataPoint = find(ENTITY, "UI.DataPoint", "amount").getExpression();
		assertEquals("amount", text(property(dataPoint, "Value")));
		assertEquals("100.0", text(property(dataPoint, "TargetValue")));
	}

	@Test
	void fieldControlTextAndMeasures() throws Exception {
		assertEquals(COMMON + "FieldControlType/Hidden", text(find(ENTITY + "/descr", COMMON + "FieldControl", null).getExpression()));
		assertEquals(COMMON + "FieldControlType/ReadOnly", text(find(ENTITY + "/amount", COMMON + "FieldControl", null).getExpression()));
		assertEquals(COMMON + "FieldControlType/Mandatory", text(find(ENTITY + "/quantity", COMMON + "FieldControl", null).getExpression()));
		assertEquals("descr", text(find(ENTITY + "/name", COMMON + "Text", null).getExpression()));
		assertEquals("currency", text(find(ENTITY + "/amount", "Measures.ISOCurrency", null).getExpression()));
		assertEquals("unit", text(find(ENTITY + "/quantity", "Measures.Unit", null).getExpression()));
	}

	@Test
	void contact() throws Exception {
		CsdlExpression contact = find(ENTITY, "Communication.Contact", null).getExpression();
		assertEquals("individual", text(property(contact, "kind")));
		assertEquals("name", text(property(contact, "fn")));
		assertEquals("descr", text(property(items(property(contact, "email")).get(0), "address")));
	}

	@Test
	void unparsableValueIsSkipped() throws Exception {
		CdsArtifact artifact = orders();
		artifact.getAnnotations().set(0, new CdsAnnotation(new CdsIdentifier("DEMO", "UI"), "{\"value\":{\"headerInfo\":"));
		List<CsdlAnnotations> annotations = UIAnnotationsProcessor.getAnnotations(artifact);
		List<String> terms = annotations.get(annotations.size() - 1).getAnnotations().stream().map(CsdlAnnotation::getTerm).collect(Collectors.toList());
		assertTrue(terms.contains(COMMON + "Label") && !terms.contains("UI.HeaderInfo"), terms.toString());
	}

	@Test
	void vocabulariesToBeAliased() {
		assertEquals(Map.of("com.sap.vocabularies.UI.v1", "UI", COMMON.substring(0, COMMON.length() - 1), "Common",
				"Org.OData.Capabilities.V1", "Capabilities", "Org.OData.Core.V1", "Core", "Org.OData.Measures.V1", "Measures",
				"com.sap.vocabularies.Communication.v1", "Communication"), UIAnnotationsProcessor.getVocabulariesToBeAliased(orders()));
	}
}
