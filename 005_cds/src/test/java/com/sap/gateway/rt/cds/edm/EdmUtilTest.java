/*
 * Checks that EdmUtil reads a context's metadata from the catalog of the demo schema. It reads the
 * context's entities, the key flag, type and size of an element, its complex and scalar types, and
 * its associations with their cardinality and target. The test also checks that every statement
 * EdmUtil opened is closed. A second case passes the name of an entity rather than of a context
 * and expects nothing to be imported.
 */
package com.sap.gateway.rt.cds.edm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.gateway.rt.cds.DemoDatabase;
import com.sap.jds.cds.model.CdsArtifact;
import com.sap.jds.cds.model.DBColumn;
import com.sap.jds.cds.model.assoc.CdsField;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EdmUtilTest {

	@Test
	void readsTheContextsArtifactsWithKeysTypesAndAssociations() throws Exception {
		List<Statement> statements = new ArrayList<Statement>();
		// The recording proxy collects every statement EdmUtil creates, so that after initialize
		// each one can be checked for being closed.
		EdmUtil edmUtil = new EdmUtil(DemoDatabase.recording(DemoDatabase.connect(), statements), "demo::Shop", "DEMO");
		edmUtil.initialize();

		// Guards the loop below, which would pass with nothing checked if no statement had been
		// recorded.
		assertFalse(statements.isEmpty());
		for (Statement statement : statements)
			assertTrue(statement.isClosed(), statement.toString());
		assertEquals(Set.of("Customers", "Orders", "Items", "Shipments"), edmUtil.getCDSArtifacts());
		CdsArtifact orders = edmUtil.getJDSArtifacts().get("Orders");
		CdsField id = (CdsField) orders.getEntityElements().get(0);
		assertTrue(id.isKey());
		assertEquals(DBColumn.Type.NVARCHAR, id.getDbColumn().getType());
		assertEquals(10, id.getDbColumn().getSize());
		assertEquals(Set.of("Address", "ItemKey"), edmUtil.getComplexTypes().keySet());
		assertEquals(Set.of("CurrencyCode"), edmUtil.getScalarTypes().keySet());
		assertEquals(Set.of("orders", "customer", "items"), edmUtil.getAssociations().keySet());
		// A to-many association reports -1 as its maximum target cardinality, and a to-one
		// association reports 1.
		assertEquals(-1, edmUtil.getAssociations().get("orders").getMaxTargetCardinality());
		assertEquals(1, edmUtil.getAssociations().get("customer").getMaxTargetCardinality());
		// The target table name is the context name and the entity name joined by a dot.
		assertEquals("demo::Shop.Customers", edmUtil.getAssociations().get("customer").getTarget().getTableName());
	}

	@Test
	void importsNothingForANameThatIsNoContext() throws Exception {
		// This is the name of an entity inside the context, not of a context.
		EdmUtil edmUtil = new EdmUtil(DemoDatabase.connect(), "demo::Shop.Customers", "DEMO");
		edmUtil.initialize();

		assertTrue(edmUtil.getJDSArtifacts().isEmpty());
	}
}
