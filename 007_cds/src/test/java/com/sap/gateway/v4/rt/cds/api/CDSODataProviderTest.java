/*
 * Exercises CDSODataProvider end to end against the demo data. It covers collection and single
 * reads, $filter, $orderby, $top with $select in the JSON output, and a lambda filter that refers
 * to an outer property. It also covers $expand over joined rows with paging inside the expand, and
 * a table added at runtime with an underscored key and a double column. Each test sets the script
 * property that loads the demo data and then creates its own provider on its own port.
 */
package com.sap.gateway.v4.rt.cds.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.junit.jupiter.api.Test;

/**
 * CDSODataProvider over jdbc:sap://localhost:port, the stand-in database with the demo data, its
 * reads one after another on the connection it holds.
 */
class CDSODataProviderTest {

	@Test
	void readsThroughOneProvider() throws Exception {
		// Set before the provider is created, so the demo data is loaded for its connection.
		System.setProperty("stubs.db.script", "classpath:/cds-demo.sql");
		CDSODataProvider provider = new CDSODataProvider("localhost", 30115, "user", "secret", "DEMO", "demo::Shop");

		assertEquals(3, provider.getEntityCollection("Customers").getEntities().size());
		assertEquals("Bob", provider.getEntity("Customers(2)").getProperty("name").getValue());
		// Two orders have an amount above 50; sorted ascending by amount, B1 comes first.
		EntityCollection orders = provider.getEntityCollectionfromURL("Orders?$filter=amount gt 50&$orderby=amount");
		assertEquals("B1", orders.getEntities().get(0).getProperty("id").getValue());
		assertEquals(2, orders.getEntities().size());
		try (InputStream json = provider.getJsonResponse("Orders?$top=1&$select=id")) {
			String body = new String(json.readAllBytes(), StandardCharsets.UTF_8);
			// The regex requires the value array to end right after A1's object: $top=1 keeps one
			// order and $select=id leaves only its id.
			assertTrue(body.matches(".*\"value\":\\[\\{\"id\":\"A1\"}]}"), body);
		}
		// amount is a property of the order, not of the lambda's item
		orders = provider.getEntityCollectionfromURL("Orders?$filter=items/any(i:i/quantity gt amount div 15)");
		// Only A1 has an item whose quantity is greater than its order's amount divided by 15.
		assertEquals("A1", orders.getEntities().get(0).getProperty("id").getValue());
		assertEquals(1, orders.getEntities().size());
	}

	@Test
	void expandOverSeveralRows() throws Exception {
		System.setProperty("stubs.db.script", "classpath:/cds-demo.sql");
		CDSODataProvider provider = new CDSODataProvider("localhost", 30117, "user", "secret", "DEMO", "demo::Shop");
		// A1 spans two rows, one per item: each navigation is linked once
		Entity a1 = provider.getEntityCollectionfromURL("Orders?$expand=customer,items").getEntities().get(0);
		// One link for customer and one for items, although A1 is spread over two rows.
		assertEquals(2, a1.getNavigationLinks().size());
		// A1, withheld by $top or $skip, spans two rows beside A2, which is kept with no items
		for (String page : new String[] { "$orderby=id desc;$top=1", "$skip=1" }) {
			try (InputStream json = provider.getJsonResponse("Customers?$select=id&$expand=orders(" + page
					+ ";$select=id;$expand=items($select=product))")) {
				String body = new String(json.readAllBytes(), StandardCharsets.UTF_8);
				// A2 has no items, so its items array is present but empty.
				assertTrue(body.contains("{\"id\":1,\"orders\":[{\"id\":\"A2\",\"items\":[]}]}"), body);
			}
		}
	}

	@Test
	void keyWithUnderscoreAndDoubleWithoutPrecision() throws Exception {
		System.setProperty("stubs.db.script", "classpath:/cds-demo.sql");
		CDSODataProvider provider = new CDSODataProvider("localhost", 30116, "user", "secret", "DEMO", "demo::Shop");
		// The table and its catalog rows are created on the provider's own connection before any
		// read touches Parcels.
		try (Statement stmt = provider.getConnection().createStatement()) {
			stmt.execute("CREATE TABLE DEMO.\"demo::Shop.Parcels\" (\"PARCEL_ID\" INTEGER PRIMARY KEY,"
					+ " \"orderId\" NVARCHAR(10), \"weight\" DOUBLE)");
			stmt.execute("INSERT INTO DEMO.\"demo::Shop.Parcels\" VALUES (7, 'A1', 1.25)");
			// orderId appears only in the association keys and is not listed as an element, so the
			// output carries only PARCEL_ID and weight; the -1 marks items as to-many.
			stmt.execute("INSERT INTO CDS_CATALOG (SCHEMA_NAME, ARTIFACT_NAME, ARTIFACT_KIND, ELEMENT_NAME, IS_KEY,"
					+ " TYPE_NAME, TARGET, MAX_CARDINALITY, ASSOCIATION_KEYS) VALUES"
					+ " ('DEMO', 'demo::Shop.Parcels', 'ENTITY', NULL, NULL, NULL, NULL, NULL, NULL),"
					+ " ('DEMO', 'demo::Shop.Parcels', 'ELEMENT', 'PARCEL_ID', 'TRUE', 'INTEGER', NULL, NULL, NULL),"
					+ " ('DEMO', 'demo::Shop.Parcels', 'ELEMENT', 'weight', 'FALSE', 'DOUBLE', NULL, NULL, NULL),"
					+ " ('DEMO', 'demo::Shop.Parcels', 'ASSOCIATION', 'items', NULL, NULL, 'demo::Shop.Items', -1,"
					+ " 'orderId=pos.orderId')");
		}
		try (InputStream json = provider.getJsonResponse("Parcels?$expand=items")) {
			String body = new String(json.readAllBytes(), StandardCharsets.UTF_8);
			// The DOUBLE without precision must come out as 1.25, and the regex requires exactly
			// two item objects under the one parcel.
			assertTrue(body.matches(".*\"value\":\\[\\{\"PARCEL_ID\":7,\"weight\":1.25,\"items\":\\[\\{[^\\]]*\\},\\{[^\\]]*\\}\\]\\}\\]}"),
					body);
		}
	}
}
