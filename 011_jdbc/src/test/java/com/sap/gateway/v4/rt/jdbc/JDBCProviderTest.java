/*
 * Starts an in-memory H2 database bound in JNDI, builds a DefaultRuntimeProvider from the JDBC
 * metadata and data provider class names, and sends each OData GET through a fresh Olingo handler
 * with no servlet container. The @BeforeAll step must run first: it creates the tables the
 * metadata provider reads and sets the static provider that every request uses. get builds the raw
 * request, body adds the status-200 check and returns the text, and ids pulls the integer IDs out
 * of the JSON for assertions that depend on order. The rows hold a quoted key, a null foreign key
 * and two two-column foreign keys to one table, so the tests reach those edge cases.
 */
package com.sap.gateway.v4.rt.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.gateway.v4.rt.api.RuntimeProvider;
import com.sap.gateway.v4.rt.core.DefaultRuntimeProvider;
import com.sap.gateway.v4.rt.core.GenericODataProcessor;
import com.sap.gateway.v4.rt.core.MetadataProcessorImpl;
import com.sap.gateway.v4.rt.core.extensions.ExtensionConfigFactory;
import com.sap.gateway.v4.rt.jdbc.core.JDBCDataProvider;
import com.sap.gateway.v4.rt.jdbc.edm.JDBCEdmProvider;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataHttpHandler;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.eclipse.jetty.plus.jndi.Resource;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The provider as the web application joins it: MPC and DPC by name, Olingo's handler with the runtime's processors. */
class JDBCProviderTest {

	/**
	 * Set once in database() and read by every get call, so tests share one provider and one
	 * database.
	 */
	static RuntimeProvider provider;

	@BeforeAll
	static void database() throws Exception {
		// the start: the container's DataSource in JNDI, as 010_web's jetty-env.xml binds it
		JdbcDataSource dataSource = new JdbcDataSource();
		// DATABASE_TO_UPPER=FALSE keeps the mixed-case table and column names as written, so the
		// metadata shows Orders and CustomerID. An H2 in-memory database is dropped when its last
		// connection closes; conn below stays open, so the tables live through every test.
		dataSource.setURL("jdbc:h2:mem:jdbctest;DATABASE_TO_UPPER=FALSE");
		((Context) new InitialContext().lookup("java:comp")).createSubcontext("env");
		new Resource("jdbc/odata", dataSource).bindToENC("jdbc/odata");
		Connection conn = dataSource.getConnection();
		try (Statement s = conn.createStatement()) {
			s.execute("CREATE TABLE Customers (ID VARCHAR(10) PRIMARY KEY, Name VARCHAR(50))");
			s.execute("CREATE TABLE Orders (ID INT PRIMARY KEY, CustomerID VARCHAR(10), Amount DECIMAL(10,2) NOT NULL,"
					+ " Note VARCHAR(50), CONSTRAINT Customer FOREIGN KEY (CustomerID) REFERENCES Customers(ID))");
			// Doubled quotes are SQL escaping, so the third key is O'B; the tests read it back
			// through OData's own doubled quote.
			s.execute("INSERT INTO Customers VALUES ('ALFKI', 'Alfreds'), ('BONAP', 'Bon app'), ('O''B', 'O''Brien')");
			// Order 5 has a null CustomerID and a null Note for the null filter, null $value and
			// null expand cases; order 3's note holds a percent sign for the expand output check.
			s.execute("INSERT INTO Orders VALUES (1, 'ALFKI', 10.5, 'first'), (2, 'ALFKI', 20, 'second'),"
					+ " (3, 'BONAP', 30, '50% off'), (4, 'O''B', 40, 'fourth'), (5, NULL, 50, NULL)");
			// two foreign keys of two columns each to one table
			s.execute("CREATE TABLE Pairs (A INT, B INT, PRIMARY KEY (A, B))");
			// Links gives Pairs two navigations, Origin and Destination, each with one
			// ReferentialConstraint per column pair.
			s.execute("CREATE TABLE Links (ID INT PRIMARY KEY, X1 INT, X2 INT, Y1 INT, Y2 INT,"
					+ " CONSTRAINT Origin FOREIGN KEY (X1, X2) REFERENCES Pairs(A, B),"
					+ " CONSTRAINT Destination FOREIGN KEY (Y1, Y2) REFERENCES Pairs(A, B))");
		}
		// The metadata and data providers are passed by class name, as the web application passes
		// them.
		provider = new DefaultRuntimeProvider(JDBCEdmProvider.class.getName(), JDBCDataProvider.class.getName(),
				ExtensionConfigFactory.createExtensionConfig(false));
	}

	static ODataResponse get(String path) {
		// Spaces become %20 so the raw URI stays valid; the split at the first ? separates the
		// OData path from the query, and a path without ? gives a null query path.
		String[] parts = path.replace(" ", "%20").split("\\?", 2);
		ODataRequest request = new ODataRequest();
		request.setMethod(HttpMethod.GET);
		request.setRawBaseUri("http://localhost/odata");
		request.setRawRequestUri("http://localhost/odata" + path);
		request.setRawODataPath(parts[0]);
		request.setRawQueryPath(parts.length > 1 ? parts[1] : null);
		OData odata = OData.newInstance();
		// A new OData instance and handler per request; the empty list is the service's EDMX
		// references.
		ODataHttpHandler handler = odata.createHandler(odata.createServiceMetadata(provider.getEdmProvider(), new ArrayList<>()));
		handler.register(new GenericODataProcessor(provider.getDataProvider()));
		handler.register(new MetadataProcessorImpl(provider.getEdmProvider()));
		// No status check here, so tests can assert 404 and 501 directly.
		return handler.process(request);
	}

	static String body(String path) throws Exception {
		ODataResponse response = get(path);
		String body = new String(response.getContent().readAllBytes(), StandardCharsets.UTF_8);
		// The body is the assertion message, so a failure shows the server's error text.
		assertEquals(200, response.getStatusCode(), body);
		return body;
	}

	/** The integer IDs in the answer, in their order. */
	static List<Integer> ids(String path) throws Exception {
		List<Integer> ids = new ArrayList<>();
		// Only unquoted numbers match, so string keys such as "ALFKI" are skipped, and
		// "CustomerID" does not match because the character before ID is not a quote;
		// {"ID":2,"CustomerID":"ALFKI"} yields [2].
		Matcher m = Pattern.compile("\"ID\":(\\d+)").matcher(body(path));
		while (m.find()) {
			ids.add(Integer.valueOf(m.group(1)));
		}
		return ids;
	}

	@Test
	void metadataListsTablesKeysTypesAndNavigation() throws Exception {
		String xml = body("/$metadata");
		// Each entity type is the table name plus _type, keyed on the primary key, with the key
		// column non-nullable.
		assertTrue(xml.contains("<EntityType Name=\"Orders_type\"><Key><PropertyRef Name=\"ID\"/></Key>"
				+ "<Property Name=\"ID\" Type=\"Edm.Int32\" Nullable=\"false\">"), xml);
		// DECIMAL(10,2) NOT NULL becomes Edm.Decimal with Precision 10, Scale 2 and Nullable
		// false.
		assertTrue(xml.contains("<Property Name=\"Amount\" Type=\"Edm.Decimal\" Nullable=\"false\" Precision=\"10\" Scale=\"2\">"), xml);
		// The foreign key's constraint name becomes the navigation property name.
		assertTrue(xml.contains("<NavigationProperty Name=\"Customer\" Type=\"JDBC.Customers_type\">"
				+ "<ReferentialConstraint Property=\"CustomerID\" ReferencedProperty=\"ID\">"), xml);
		assertTrue(xml.contains("<EntityType Name=\"Customers_type\"><Key><PropertyRef Name=\"ID\"/></Key>"
				+ "<Property Name=\"ID\" Type=\"Edm.String\" Nullable=\"false\">"), xml);
		assertTrue(xml.contains("<EntitySet Name=\"Orders\" EntityType=\"JDBC.Orders_type\">"
				+ "<NavigationPropertyBinding Path=\"Customer\" Target=\"Customers\"/>"), xml);
		// A two-column key gives two ReferentialConstraint elements in column order: X1 to A, then
		// X2 to B.
		assertTrue(xml.contains("<NavigationProperty Name=\"Origin\" Type=\"JDBC.Pairs_type\">"
				+ "<ReferentialConstraint Property=\"X1\" ReferencedProperty=\"A\"></ReferentialConstraint>"
				+ "<ReferentialConstraint Property=\"X2\" ReferencedProperty=\"B\">"), xml);
	}

	@Test
	void readsCollectionAndEntitiesByKey() throws Exception {
		assertEquals(List.of(1, 2, 3, 4, 5), ids("/Orders"));
		assertTrue(body("/Orders").startsWith("{\"@odata.context\":\"$metadata#Orders\","));
		assertTrue(body("/Orders(2)").startsWith("{\"@odata.context\":\"$metadata#Orders/$entity\",\"ID\":2,\"CustomerID\":\"ALFKI\""));
		assertTrue(body("/Customers('O''B')").contains("\"Name\":\"O'Brien\""));
		// A key with no row answers 404.
		assertEquals(404, get("/Orders(9)").getStatusCode());
	}

	@Test
	void navigatesToTheForeignKeysRow() throws Exception {
		assertTrue(body("/Orders(3)/Customer").contains("\"ID\":\"BONAP\",\"Name\":\"Bon app\""));
	}

	@Test
	void filtersWithValuesAsParameters() throws Exception {
		assertEquals(List.of(2), ids("/Orders?$filter=Amount gt 15 and CustomerID eq 'ALFKI'"));
		assertEquals(List.of(1, 3), ids("/Orders?$filter=ID eq 1 or ID eq 3"));
		assertEquals(List.of(1), ids("/Orders?$filter=contains(Note,'ir')"));
		assertEquals(List.of(2), ids("/Orders?$filter=startswith(Note,'s') and not (ID eq 1)"));
		// '_' is a LIKE wildcard in SQL; an empty result shows the value is matched literally.
		assertEquals(List.of(), ids("/Orders?$filter=contains(Note,'_')"));
		assertEquals(List.of(4), ids("/Orders?$filter=CustomerID eq 'O''B'"));
		// The whole text x' or '1'='1 is one string literal compared with Note, so no row matches.
		assertEquals(List.of(), ids("/Orders?$filter=Note eq 'x'' or ''1''=''1'"));
		assertEquals(List.of(5), ids("/Orders?$filter=CustomerID eq null"));
		// 20.50 is compared as a decimal: 10.5 and 20 are below it, 30 is not.
		assertEquals(List.of(1, 2), ids("/Orders?$filter=Amount lt 20.50"));
		// A filter across a navigation path is answered 501.
		assertEquals(501, get("/Orders?$filter=Customer/Name eq 'x'").getStatusCode());
	}

	@Test
	void countsWhatThePathAndFilterSelectWithoutPaging() throws Exception {
		// Amounts above 15 are 20, 30, 40 and 50, so the count is 4 and is returned as plain text.
		ODataResponse count = get("/Orders/$count?$filter=Amount gt 15");
		assertEquals("text/plain", count.getHeader("Content-Type"));
		assertEquals("4", new String(count.getContent().readAllBytes(), StandardCharsets.UTF_8));
		// With $count=true the count ignores $top=1.
		assertTrue(body("/Orders?$filter=Amount gt 15&$count=true&$top=1").contains("\"@odata.count\":4,"));
	}

	@Test
	void valueOfAPropertyAndOfNone() throws Exception {
		// The decimal keeps scale 2, so 10.5 comes back as 10.50.
		assertEquals("10.50", body("/Orders(1)/Amount/$value"));
		// A null property value answers 404, as does a missing row.
		assertEquals(404, get("/Orders(5)/Note/$value").getStatusCode());
		assertEquals(404, get("/Orders(9)/Amount/$value").getStatusCode());
	}

	@Test
	void ordersDescendingAndPages() throws Exception {
		// By amount descending the IDs are 5, 4, 3, 2, 1; skipping one and taking two leaves 4 and
		// 3.
		assertEquals(List.of(4, 3), ids("/Orders?$orderby=Amount desc&$top=2&$skip=1"));
	}

	@Test
	void expandsTheNavigation() throws Exception {
		// ID ge 3 keeps orders 3, 4 and 5, one per foreign-key case: plain key, quoted key and
		// null.
		String json = body("/Orders?$expand=Customer&$filter=ID ge 3");
		assertTrue(json.contains("\"Note\":\"50% off\",\"Customer\":{\"ID\":\"BONAP\",\"Name\":\"Bon app\"}"), json);
		assertTrue(json.contains("\"Note\":\"fourth\",\"Customer\":{\"ID\":\"O'B\",\"Name\":\"O'Brien\"}"), json);
		assertTrue(json.contains("\"ID\":5,\"CustomerID\":null,\"Amount\":50.00,\"Note\":null,\"Customer\":null"), json);
		json = body("/Orders(3)?$expand=Customer($select=Name)");
		// With $select inside $expand, the expanded customer carries an @odata.id built from its
		// key.
		assertTrue(json.contains("\"Customer\":{\"@odata.id\":\"Customers('BONAP')\""), json);
	}
}
