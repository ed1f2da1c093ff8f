package com.sap.gateway.v4.rt.cds.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;

import org.apache.olingo.commons.api.data.EntityCollection;
import org.junit.jupiter.api.Test;

/**
 * CDSODataProvider over jdbc:sap://localhost:port, the stand-in database with the demo data, its
 * reads one after another on the connection it holds.
 */
class CDSODataProviderTest {

	@Test
	void readsThroughOneProvider() throws Exception {
		System.setProperty("stubs.db.script", "classpath:/cds-demo.sql");
		CDSODataProvider provider = new CDSODataProvider("localhost", 30115, "user", "secret", "DEMO", "demo::Shop");

		assertEquals(3, provider.getEntityCollection("Customers").getEntities().size());
		assertEquals("Bob", provider.getEntity("Customers(2)").getProperty("name").getValue());
		EntityCollection orders = provider.getEntityCollectionfromURL("Orders?$filter=amount gt 50&$orderby=amount");
		assertEquals("B1", orders.getEntities().get(0).getProperty("id").getValue());
		assertEquals(2, orders.getEntities().size());
		try (InputStream json = provider.getJsonResponse("Orders?$top=1&$select=id")) {
			String body = new String(json.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(body.matches(".*\"value\":\\[\\{\"id\":\"A1\"}]}"), body);
		}
	}

	@Test
	void keyWithUnderscoreAndDoubleWithoutPrecision() throws Exception {
		System.setProperty("stubs.db.script", "classpath:/cds-demo.sql");
		CDSODataProvider provider = new CDSODataProvider("localhost", 30116, "user", "secret", "DEMO", "demo::Shop");
		try (Statement stmt = provider.getConnection().createStatement()) {
			stmt.execute("CREATE TABLE DEMO.\"demo::Shop.Parcels\" (\"PARCEL_ID\" INTEGER PRIMARY KEY,"
					+ " \"orderId\" NVARCHAR(10), \"weight\" DOUBLE)");
			stmt.execute("INSERT INTO DEMO.\"demo::Shop.Parcels\" VALUES (7, 'A1', 1.25)");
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
			assertTrue(body.matches(".*\"value\":\\[\\{\"PARCEL_ID\":7,\"weight\":1.25,\"items\":\\[\\{[^\\]]*\\},\\{[^\\]]*\\}\\]\\}\\]}"),
					body);
		}
	}
}
