/*
 * Builds one CDS entity with JSON annotations on the entity and on four of its elements, runs
 * UIAnnotationsProcessor.getAnnotations on it, and checks single OData annotations picked out of
 * the result by term and qualifier. The helpers orders, element and annotate assemble the input,
 * while find, property and items walk the output. Each find call builds a fresh entity, so the
 * tests share no state and may change their own copy.
 */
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
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.edm.provider.CsdlAnnotation;
import org.apache.olingo.commons.api.edm.provider.CsdlAnnotations;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlCollection;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPropertyPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlRecord;
import org.junit.jupiter.api.Test;

/**
 * Drives UIAnnotationsProcessor with one annotated CDS entity, as CDSEdmProvider does, for the rules
 * that the demo context's $metadata (012_xsa's CDSWebAppTest) does not reach.
 */
class UIAnnotationsProcessorTest {

	static CdsArtifact orders() {
		CdsArtifact orders = new CdsArtifact(new CdsIdentifier("DEMO", "demo::Ctx.Orders"), CdsArtifactKind.ENTITY);
		annotate(orders.getAnnotations(), "UI", "{'headerInfo':{'typeName':'Order'}}");
		annotate(orders.getAnnotations(), "Consumption", "{'labelElement':'name'}");
		// id carries line item position 20 and a selection field on the dotted path id.b.c. name
		// carries position 9 unqualified, plus a second line item under qualifier q.
		element(orders, "id", "UI", "{'lineItem':[{'position':20}],'selectionField':[{'element':'id.b.c'}]}");
		element(orders, "name", "UI", "{'lineItem':[{'position':9},{'qualifier':'q','position':1,'type':'WITH_INTENT_BASED_NAVIGATION'}]}");
		element(orders, "mail", "Semantics", "{'contact':{'type':'PERSON'},'eMail':{'type':'WORK'}}");
		element(orders, "date", "Consumption", "{'filter':{'selectionType':'INTERVAL'}}");
		return orders;
	}

	static void element(CdsArtifact artifact, String name, String annotation, String value) {
		// The second constructor argument is true only for the element named id. Every element
		// gets an NVARCHAR column of length 20 with its own name.
		CdsEntityElement element = new CdsField(name, name.equals("id"), true, new DBColumn(name, DBColumn.Type.NVARCHAR, 20, -1, -1));
		artifact.getEntityElements().add(element);
		annotate(element.getAnnotations(), annotation, value);
	}

	static void annotate(List<CdsAnnotation> annotations, String name, String value) {
		// Single quotes keep the literals readable. They become double quotes and the value is
		// wrapped, so "{'labelElement':'name'}" is stored as {"value":{"labelElement":"name"}}.
		annotations.add(new CdsAnnotation(new CdsIdentifier("DEMO", name), "{\"value\":" + value.replace('\'', '"') + "}"));
	}

	static CsdlExpression find(String term, String qualifier) throws Exception {
		// All annotation groups are flattened into one stream. Objects.equals lets a null
		// qualifier match only unqualified annotations, and get() fails the test with
		// NoSuchElementException when nothing matches.
		return UIAnnotationsProcessor.getAnnotations(orders()).stream().flatMap(a -> a.getAnnotations().stream())
				.filter(a -> a.getTerm().equals(term) && Objects.equals(a.getQualifier(), qualifier)).findFirst().get().getExpression();
	}

	static CsdlExpression property(CsdlExpression record, String name) {
		// Casts to CsdlRecord, so passing any other expression fails with ClassCastException. A
		// missing property fails through get().
		return ((CsdlRecord) record).getPropertyValues().stream().filter(p -> p.getProperty().equals(name)).findFirst().get().getValue();
	}

	static List<CsdlExpression> items(CsdlExpression collection) {
		return ((CsdlCollection) collection).getItems();
	}

	@Test
	void itemsByNumericPositionPerQualifierWithTheirTypeAndDeepSelectionPath() throws Exception {
		// Positions 9 and 20 must sort as numbers, which puts name before id. Sorted as text, "20"
		// would come before "9".
		assertEquals(List.of("name", "id"), items(find("UI.LineItem", null)).stream()
				.map(r -> ((CsdlPath) property(r, "Value")).getValue()).collect(Collectors.toList()));
		assertEquals(1, items(find("UI.LineItem", "q")).size());
		assertEquals("UI.DataFieldWithIntentBasedNavigation", ((CsdlRecord) items(find("UI.LineItem", "q")).get(0)).getType());
		// The dots of the selection element become the slashes of a property path.
		assertEquals("id/b/c", ((CsdlPropertyPath) items(find("UI.SelectionFields", null)).get(0)).getValue());
	}

	@Test
	void intervalFilterWithMultipleSelectionsByDefault() throws Exception {
		CsdlExpression restriction = items(find("com.sap.vocabularies.Common.v1.FilterExpressionRestrictions", null)).get(0);
		// The date element's selectionType INTERVAL must come out as MultiRange.
		assertEquals("Common.FilterExpressionType/MultiRange", ((CsdlConstantExpression) property(restriction, "AllowedExpressions")).getValue());
	}

	@Test
	void contactEmail() throws Exception {
		// The mail element's eMail annotation becomes the first entry of the email collection of
		// the Communication.Contact record, with its address a path to mail.
		CsdlExpression email = items(property(find("Communication.Contact", null), "email")).get(0);
		assertEquals("mail", ((CsdlPath) property(email, "address")).getValue());
	}

	@Test
	void unparsableValueIsSkipped() throws Exception {
		CdsArtifact artifact = orders();
		// Index 0 is the entity-level UI annotation added first in orders. Its value is cut off
		// after headerInfo, so it cannot be parsed.
		artifact.getAnnotations().set(0, new CdsAnnotation(new CdsIdentifier("DEMO", "UI"), "{\"value\":{\"headerInfo\":"));
		List<CsdlAnnotations> annotations = UIAnnotationsProcessor.getAnnotations(artifact);
		// The call must not throw, and the last group returned must still hold Label while
		// HeaderInfo is absent.
		List<String> terms = annotations.get(annotations.size() - 1).getAnnotations().stream().map(CsdlAnnotation::getTerm).collect(Collectors.toList());
		assertTrue(terms.contains("com.sap.vocabularies.Common.v1.Label") && !terms.contains("UI.HeaderInfo"), terms.toString());
	}
}
