/*
 * Runs the 010_web web application in an embedded Jetty server with its web.xml and an override
 * descriptor, and sends real HTTP requests to the OData service demo._.Shop. The @BeforeAll start
 * binds a counting DataSource under java:comp/env/jdbc/java-hdi-container and names ShopExtension
 * as the extension class before server.start, because the application reads both while it starts.
 * get sends a request, ok adds the 200 check against the service root svc, and values and
 * assertMetadata pick pieces out of the JSON and $metadata texts. OPENED and sessions() let tests
 * compare the connections the application opens and the sessions left open on the database.
 */
package com.sap.gateway.v4.rt.xsa.cds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.db.jdbc.StubDataSource;
import com.sap.gateway.v4.rt.api.extensions.DataProviderExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.ExtendDataProvider;
import com.sap.gateway.v4.rt.api.extensions.ExtendMetadata;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.provider.CsdlAction;
import org.apache.olingo.commons.api.edm.provider.CsdlOperation;
import org.apache.olingo.commons.api.edm.provider.CsdlReturnType;
import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web application of 010_web (web.xml, ODataApplicationInitializer, ODataServlet,
 * MaintainanceServlet) on its CDS configuration: XSACDSEdmProvider with the stand-in DataSource at
 * java:comp/env/jdbc/java-hdi-container, the schema from VCAP_SERVICES (set by the pom), and the
 * demo context demo::Shop.
 */
class CDSWebAppTest {

	/**
	 * Grows on every CountingDataSource.getConnection call; tests take it before and after a
	 * request and compare. It is atomic because servlet threads increment it while the test thread
	 * reads it.
	 */
	static final AtomicInteger OPENED = new AtomicInteger();
	static Server server;
	/**
	 * The server URI with its trailing slash; svc adds odata/demo._.Shop/ to it.
	 */
	static String root;
	static String svc;
	static final HttpClient client = HttpClient.newHttpClient();

	/** Counts the connections the web application opens. */
	public static class CountingDataSource extends StubDataSource {
		@Override
		public Connection getConnection() throws SQLException {
			// Counted before the parent opens the connection, so an open that throws is still
			// counted.
			OPENED.incrementAndGet();
			return super.getConnection();
		}
	}

	/**
	 * An action declared through @ExtendMetadata and answered through @ExtendDataProvider; with strict
	 * service names, the action without a service name stays out.
	 */
	public static class ShopExtension {
		/**
		 * The service name is the same segment as in svc, so Greet joins this service's metadata
		 * as an action and an action import.
		 */
		@ExtendMetadata(serviceName = "demo._.Shop")
		public List<CsdlOperation> operations() {
			return Arrays.asList(new CsdlAction().setName("Greet")
					.setReturnType(new CsdlReturnType().setType(EdmPrimitiveTypeKind.String.getFullQualifiedName())));
		}

		@ExtendMetadata
		public List<CsdlOperation> unnamed() {
			return Arrays.asList(new CsdlAction().setName("Unnamed"));
		}

		/**
		 * Matched to Greet by service and operation name; the result is a primitive Property named
		 * value, which the response shows as "value":"Hello".
		 */
		@ExtendDataProvider(serviceName = "demo._.Shop", operationName = "Greet")
		public void greet(DataProviderExtensionContext context) {
			context.setResult(new Property(null, "value", ValueType.PRIMITIVE, "Hello"));
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system choose a free port; server.getURI gives the real one after start.
		server = new Server(0);
		// The paths are relative to the working directory, so the test runs from its module
		// directory with 010_web compiled beside it.
		WebAppContext webapp = new WebAppContext("../010_web/src/main/webapp", "/");
		webapp.setExtraClasspath("../010_web/target/classes");
		// Applied on top of web.xml to switch the application to its CDS configuration.
		webapp.addOverrideDescriptor("../010_web/src/main/jetty-cds/override-web.xml");
		webapp.setInitParameter("ExtensionClass", ShopExtension.class.getName());
		webapp.setInitParameter("ExtensionStrictServiceNameResolution", "true");
		// EnvConfiguration and PlusConfiguration set up java:comp/env and the Resource binding, so
		// the application can look up the DataSource.
		webapp.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new EnvConfiguration(), new PlusConfiguration() });
		CountingDataSource dataSource = new CountingDataSource();
		dataSource.setUrl("jdbc:sap://localhost:30015");
		dataSource.setSchema("DEMO");
		// Scoped to this webapp and registered before start, so the application finds it at
		// java:comp/env/jdbc/java-hdi-container while it initializes.
		new Resource(webapp, "jdbc/java-hdi-container", dataSource);
		server.setHandler(webapp);
		server.start();
		root = server.getURI().toString();
		svc = root + "odata/demo._.Shop/";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static HttpResponse<String> get(String url) throws Exception {
		// URI.create rejects raw spaces, so they are encoded first.
		return client.send(HttpRequest.newBuilder(URI.create(url.replace(" ", "%20"))).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	static String ok(String path) throws Exception {
		HttpResponse<String> response = get(svc + path);
		// The body is the failure message, so a non-200 answer shows the server's error text.
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	@Test
	void endpointListAndContainerFromJndiAndVcapSchema() throws Exception {
		// The endpoint list under odata/ names each service; demo._.Shop must be among them.
		assertTrue(get(root + "odata/").body().contains("\"name\":\"demo._.Shop\""));
		assertTrue(ok("$metadata").contains("<EntityContainer Name=\"EntityContainer_DEMO\">"));
	}

	/** Asserts that the $metadata holds each part. */
	static void assertMetadata(String... parts) throws Exception {
		// Fetched anew on each call, so a cache clear between calls shows up.
		String metadata = ok("$metadata");
		for (String part : parts) {
			assertTrue(metadata.contains(part), part);
		}
	}

	@Test
	void metadata() throws Exception {
		// The structured key part pos/orderId gets the alias pos_orderId, the form the key takes
		// in URLs in plainKeyBeforeStructuredKeyAndBoolean.
		assertMetadata("<PropertyRef Name=\"pos/orderId\" Alias=\"pos_orderId\"/>",
				"<NavigationProperty Name=\"items\" Type=\"Collection(demo._.Shop.Items)\">",
				"<NavigationPropertyBinding Path=\"customer\"", "<ComplexType Name=\"Address\">",
				"<TypeDefinition Name=\"CurrencyCode\" UnderlyingType=\"Edm.String\" MaxLength=\"3\">",
				"<Action Name=\"Greet\"", "<ActionImport Name=\"Greet\" Action=\"demo._.Shop.Greet\"");
	}

	@Test
	void entityAnnotations() throws Exception {
		// Each string is one unbroken run of the serialized XML, so it also checks the order of
		// annotations within a block.
		assertMetadata("<Annotations Target=\"demo._.Shop.Customers\"><Annotation Term=\"UI.HeaderInfo\"><Record>"
				+ "<PropertyValue Property=\"TypeName\"><String>Customer</String></PropertyValue>",
				"<PropertyValue Property=\"Title\"><Record Type=\"UI.DataField\"><PropertyValue Property=\"Value\"><Path>name</Path>",
				"<Annotation Term=\"Common.Label\"><String>Customer</String></Annotation><Annotation Term=\"Common.QuickInfo\">"
				+ "<String>Who orders</String></Annotation><Annotation Term=\"Common.SemanticObject\"><String>Customer</String>",
				"<Annotation Term=\"Capabilities.InsertRestrictions\"><Record><PropertyValue Property=\"Insertable\"><Bool>true</Bool>"
				+ "</PropertyValue></Record></Annotation><Annotation Term=\"Capabilities.UpdateRestrictions\"><Record>"
				+ "<PropertyValue Property=\"Updatable\"><Bool>false</Bool></PropertyValue></Record></Annotation>"
				+ "<Annotation Term=\"Capabilities.DeleteRestrictions\"><Record><PropertyValue Property=\"Deletable\"><Bool>false</Bool>",
				"<Annotations Target=\"demo._.Shop.Orders\"><Annotation Term=\"UI.Chart\" Qualifier=\"ByDate\">"
				+ "<Record Type=\"UI.ChartDefinitionType\"><PropertyValue Property=\"Title\"><String>Amounts</String></PropertyValue>"
				+ "<PropertyValue Property=\"ChartType\"><EnumMember>UI.ChartType/Bar</EnumMember>",
				"<PropertyValue Property=\"Role\"><EnumMember>UI.ChartMeasureRoleType/Axis1</EnumMember></PropertyValue>"
				+ "<PropertyValue Property=\"DataPoint\"><AnnotationPath>@UI.DataPoint#amount</AnnotationPath>",
				"<PropertyValue Property=\"Dimensions\"><Collection><PropertyPath>orderDate</PropertyPath>");
	}

	@Test
	void propertyAnnotations() throws Exception {
		// Shared prefixes; fieldControl starts with the closing quote of a Target attribute so it
		// follows the property path directly.
		String dataField = "<Collection><Record Type=\"UI.DataField\"><PropertyValue Property=\"Value\"><Path>";
		String fieldControl = "\"><Annotation Term=\"Common.FieldControl\"><EnumMember>com.sap.vocabularies.Common.v1.FieldControlType/";
		assertMetadata("<Annotation Term=\"UI.LineItem\"><Collection><Record Type=\"UI.DataField\"><PropertyValue Property=\"Label\">"
				+ "<String>ID</String></PropertyValue><PropertyValue Property=\"Value\"><Path>id</Path></PropertyValue>"
				+ "<Annotation Term=\"UI.Importance\"><EnumMember>UI.ImportanceType/High</EnumMember></Annotation></Record>"
				+ "<Record Type=\"UI.DataField\"><PropertyValue Property=\"Value\"><Path>name</Path></PropertyValue>"
				+ "<Annotation Term=\"UI.Exclude\"><Bool>true</Bool></Annotation></Record></Collection>",
				"<Annotation Term=\"UI.Identification\">" + dataField + "id</Path>",
				"<Annotation Term=\"UI.StatusInfo\">" + dataField + "id</Path>",
				"<Annotation Term=\"UI.FieldGroup\" Qualifier=\"General\"><Record><PropertyValue Property=\"Label\">"
				+ "<String>General</String></PropertyValue><PropertyValue Property=\"Data\">" + dataField + "name</Path>",
				"<Annotation Term=\"UI.SelectionFields\"><Collection><PropertyPath>id</PropertyPath>"
				+ "<PropertyPath>address/city</PropertyPath></Collection>",
				"<Annotation Term=\"UI.DataPoint\" Qualifier=\"amount\"><Record><PropertyValue Property=\"Value\"><Path>amount</Path>"
				+ "</PropertyValue><PropertyValue Property=\"Title\"><String>Amount</String></PropertyValue>"
				+ "<PropertyValue Property=\"TargetValue\"><Decimal>100.0</Decimal>",
				"<Annotations Target=\"demo._.Shop.Customers/notes" + fieldControl + "Hidden<",
				"<Annotations Target=\"demo._.Shop.Customers/name" + fieldControl + "ReadOnly<",
				"<Annotations Target=\"demo._.Shop.Orders/amount" + fieldControl + "Mandatory<",
				"<Annotations Target=\"demo._.Shop.Orders/customerId\"><Annotation Term=\"Common.Text\"><String>customer.name<",
				"<Annotations Target=\"demo._.Shop.Orders/amount\"><Annotation Term=\"Measures.ISOCurrency\"><Path>currency<",
				"<Annotations Target=\"demo._.Shop.Items/quantity\"><Annotation Term=\"Measures.Unit\"><Path>product<",
				"<Annotation Term=\"Communication.Contact\"><Record Type=\"Communication.ContactType\"><PropertyValue Property=\"fn\">"
				+ "<Path>name</Path></PropertyValue><PropertyValue Property=\"kind\"><String>individual</String>");
	}

	@Test
	void annotationPathsAndFilterNotMandatory() throws Exception {
		String value = "<Record Type=\"UI.DataField\"><PropertyValue Property=\"Value\"><Path>";
		assertMetadata("<PropertyValue Property=\"Description\">" + value + "address/city</Path>",
				"<Annotation Term=\"UI.LineItem\"><Collection>" + value + "pos/order/id</Path>",
				"<PropertyPath>delivered</PropertyPath></PropertyValue><PropertyValue Property=\"AllowedExpressions\">"
				+ "<EnumMember>Common.FilterExpressionType/MultiValue</EnumMember>");
	}

	@Test
	void vocabularyReferences() throws Exception {
		List<String> parts = new ArrayList<String>();
		// Each pair is an alias and its namespace; the reference URI is root plus
		// annotations/<alias>.xml, served by this same server.
		for (String[] vocabulary : new String[][] { { "UI", "com.sap.vocabularies.UI.v1" }, { "Common", "com.sap.vocabularies.Common.v1" },
				{ "Communication", "com.sap.vocabularies.Communication.v1" }, { "Capabilities", "Org.OData.Capabilities.V1" },
				{ "Core", "Org.OData.Core.V1" }, { "Measures", "Org.OData.Measures.V1" } }) {
			parts.add("<edmx:Reference Uri=\"" + root + "annotations/" + vocabulary[0] + ".xml\"><edmx:Include Namespace=\""
					+ vocabulary[1] + "\" Alias=\"" + vocabulary[0] + "\">");
		}
		assertMetadata(parts.toArray(new String[0]));
	}

	@Test
	void readCollectionWithQueryOptions() throws Exception {
		// Names containing o are Bob and Cleo; not (id eq 3) removes Cleo.
		assertEquals("[Bob]", values(ok("Customers?$filter=contains(name,'o') eq true and not (id eq 3)"
				+ "&$select=name"), "name"));
		assertEquals("[Cleo, Bob, Ada]", values(ok("Customers?$filter=name ne null&$orderby=name desc"), "name"));
		// and binds tighter than or: endswith(toupper(name),'DA') gives Ada, and length 3 with a
		// leading b gives Bob.
		assertEquals("[Ada, Bob]", values(ok("Customers?$filter=endswith(toupper(name),'DA')"
				+ " or length(name) eq 3 and startswith(tolower(name),'b')"), "name"));
		// amount mul 2 gt 200 means amount above 100, which only A1 with 120.50 meets, so the
		// count is 1.
		String counted = ok("Orders?$filter=amount mul 2 gt 200&$count=true");
		assertTrue(counted.contains("\"@odata.count\":1") && values(counted, "id").equals("[A1]"), counted);
		assertEquals("[A1]", values(ok("Orders?$filter=items/any(i:i/quantity gt 5)"), "id"));
		String all = values(ok("Orders?$filter=items/all(i:i/quantity gt 2)"), "id");
		assertTrue(all.contains("B1") && !all.contains("A1"), all);
		// values reads every id in document order: customer 1, then its one order above 50, A1,
		// whose items are listed by descending quantity.
		String expanded = ok("Customers?$orderby=id&$top=1&$skip=0"
				+ "&$expand=orders($filter=amount gt 50;$expand=items($orderby=quantity desc))");
		assertEquals("[1, A1]", values(expanded, "id"));
		assertEquals("[Pen, Ink]", values(expanded, "product"));
		// Skipping two of the three orders leaves the last one's amount.
		assertEquals("[75.25]", values(ok("Orders?$select=amount&$skip=2"), "amount"));
	}

	@Test
	void lambdasOverNoRelatedRowsAndUnsupportedFunction() throws Exception {
		// all over no related rows is true, so customer 3 with no orders matches as well as
		// customer 2.
		assertEquals("[2, 3]", values(ok("Customers?$filter=orders/all(o:o/amount gt 50)&$select=id"), "id"));
		// any() without a lambda keeps customers that have at least one order.
		assertEquals("[1, 2]", values(ok("Customers?$filter=orders/any()&$select=id"), "id"));
		// An unsupported function answers 501.
		assertEquals(501, get(svc + "Orders?$filter=year(orderDate) eq 2024").statusCode());
	}

	@Test
	void expandWithFilterAndCount() throws Exception {
		// Customer 1 with its order A1 above 100, then customers 2 and 3 with empty expansions.
		assertEquals("[1, A1, 2, 3]", values(ok("Customers?$select=id&$expand=orders($filter=amount gt 100;$select=id)"), "id"));
		// Each count is taken before $skip=1: customer 1 has 2 orders, 2 has 1 and 3 has none.
		assertEquals("[2, 1, 0]", values(ok("Customers?$select=id&$expand=orders($skip=1;$count=true;$select=id)"),
				"orders@odata.count"));
	}

	@Test
	void plainKeyBeforeStructuredKeyAndBoolean() throws Exception {
		// The plain key id comes first, then the structured key parts by alias; full metadata
		// makes the answer carry @odata.id, which must echo this key text.
		String key = "Shipments(id=1,pos_orderId='A1',pos_line=2)";
		String shipment = ok(key + "?$format=application/json;odata.metadata=full");
		assertTrue(shipment.contains("\"@odata.id\":\"" + svc + key + "\"") && shipment.contains("\"delivered\":true"), shipment);
	}

	@Test
	void readEntityCountAndNavigation() throws Exception {
		assertTrue(ok("Customers(1)").matches(".*\"name\":\"Ada\".*\"city\":\"Berlin\".*"));
		assertEquals("3", ok("Customers/$count"));
		assertTrue(ok("Customers(1)/orders").matches(".*\"A1\".*\"A2\".*"));
		assertTrue(ok("Orders('A1')/customer").contains("\"name\":\"Ada\""));
		assertEquals("2", ok("Orders('A1')/items/$count"));
		assertEquals(404, get(svc + "Customers(9)").statusCode());
	}

	@Test
	void propertyAndMediaRead() throws Exception {
		assertTrue(ok("Customers(2)/name").contains("\"value\":\"Bob\""));
		// A stream property is read as raw bytes with application/octet-stream and compared byte
		// for byte.
		HttpResponse<byte[]> photo = client.send(HttpRequest.newBuilder(URI.create(svc + "Customers(1)/photo")).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("application/octet-stream", photo.headers().firstValue("Content-Type").get());
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 }, photo.body());
		// A text stream property comes back as text/plain with the raw value as its body.
		HttpResponse<String> notes = get(svc + "Customers(1)/notes");
		assertEquals("text/plain", notes.headers().firstValue("Content-Type").get());
		assertEquals("Prefers mail", notes.body());
	}

	@Test
	void decimalPropertyAndNullStream() throws Exception {
		// The decimal keeps scale 2: 120.50, not 120.5.
		assertTrue(ok("Orders('A1')/amount").contains("\"value\":120.50"));
		HttpResponse<String> notes = get(svc + "Customers(2)/notes");
		// A null stream property answers 204 with an empty body, unlike a missing entity's 404.
		assertEquals(204, notes.statusCode());
		assertEquals("", notes.body());
	}

	@Test
	void apply() throws Exception {
		// EUR holds two orders from one customer: sum 150.5 and average 75.25; the EUR group is
		// listed before USD.
		String grouped = ok("Orders?$apply=groupby((currency),aggregate(amount with sum as total,"
				+ "amount with average as avg,customerId with countdistinct as buyers))");
		assertTrue(grouped.matches(".*\"EUR\".*\"total\":150.5.*\"avg\":75.25.*\"buyers\":1.*\"USD\".*"), grouped);
		// compute adds twice as amount times 2, so A1's 120.50 gives 241; the filter drops A2.
		String computed = ok("Orders?$apply=filter(amount gt 50)/compute(amount mul 2 as twice)");
		assertTrue(computed.matches(".*\"A1\".*\"twice\":241.*\"B1\".*") && !computed.contains("A2"), computed);
		// Two groupby steps in a row, and an aggregate without groupby, both answer 501.
		assertEquals(501, get(svc + "Orders?$apply=groupby((currency))/groupby((currency))").statusCode());
		assertEquals(501, get(svc + "Orders?$apply=aggregate(amount with sum as total)").statusCode());
	}

	@Test
	void orderAndFilterOnAggregateAlias() throws Exception {
		String groups = "Orders?$apply=groupby((currency),aggregate(amount with sum as total))";
		// Sorting on the alias total orders the groups ascending, USD's sum below EUR's 150.5.
		assertEquals("[USD, EUR]", values(ok(groups + "&$orderby=total"), "currency"));
		// The filter on total applies to the groups, and $count counts the groups that pass: 1.
		String filtered = ok(groups + "&$filter=total gt 100&$count=true");
		assertEquals("[EUR]", values(filtered, "currency"));
		assertTrue(filtered.contains("\"@odata.count\":1,"), filtered);
	}

	@Test
	void readOnlyBatchOnOneConnection() throws Exception {
		// Two GET parts under boundary b; the blank lines close each part's headers and inner
		// request.
		String body = "--b\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n"
				+ "GET Customers(1) HTTP/1.1\r\n\r\n\r\n"
				+ "--b\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n"
				+ "GET Orders?$filter=amount%20gt%2050 HTTP/1.1\r\n\r\n\r\n--b--\r\n";
		// $metadata is read before the counter is taken, so only connections opened by the batch
		// count.
		ok("$metadata");
		int before = OPENED.get();
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(svc + "$batch"))
				.header("Content-Type", "multipart/mixed;boundary=b").POST(HttpRequest.BodyPublishers.ofString(body))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(202, response.statusCode());
		assertTrue(response.body().matches("(?s).*200 OK.*\"Ada\".*200 OK.*\"B1\".*"), response.body());
		// Both parts share one connection: the counter grows by exactly one.
		assertEquals(before + 1, OPENED.get());
	}

	@Test
	void failedReadClosesItsConnection() throws Exception {
		// A successful read first, so the baseline already includes whatever a normal read leaves
		// open.
		ok("Orders");
		int open = sessions();
		// Division by zero fails in the database with 500; an equal session count afterwards shows
		// the failed read's connection was closed.
		assertEquals(500, get(svc + "Orders?$filter=amount div 0 gt 1").statusCode());
		assertEquals(open, sessions());
	}

	/** The sessions open on the stand-in database, this one's among them. */
	static int sessions() throws Exception {
		// Opens its own connection through a plain StubDataSource, so OPENED does not change.
		StubDataSource dataSource = new StubDataSource();
		dataSource.setUrl("jdbc:sap://localhost:30015");
		try (Connection conn = dataSource.getConnection(); ResultSet rs = conn.createStatement()
				.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void countOfABatchPartWithTop() throws Exception {
		// $top=1 with $count=true inside a batch part; the count is still all three orders.
		String body = "--b\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n"
				+ "GET Orders?$top=1&$count=true HTTP/1.1\r\n\r\n\r\n--b--\r\n";
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(svc + "$batch"))
				.header("Content-Type", "multipart/mixed;boundary=b").POST(HttpRequest.BodyPublishers.ofString(body))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(response.body().contains("\"@odata.count\":3,"), response.body());
	}

	@Test
	void actionFromExtensionOfItsServiceOnly() throws Exception {
		assertFalse(ok("$metadata").contains("Unnamed"));
		// Greet is an action, so it is called with POST and a JSON body, here empty.
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(svc + "Greet"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(response.body().contains("\"value\":\"Hello\""));
	}

	@Test
	void maintenanceClearsTheCache() throws Exception {
		ok("$metadata");
		// The maintenance servlet answers CACHE CLEARED after dropping the cached service.
		assertTrue(get(root + "maintenance/").body().contains("CACHE CLEARED"));
		// After the rebuild, Greet appears exactly once: splitting on its tag gives one more piece
		// than there are matches.
		assertEquals(1, ok("$metadata").split("<Action Name=\"Greet\"").length - 1);
		// Data reads still work after the cache clear.
		assertTrue(ok("Customers(3)").contains("\"Cleo\""));
	}

	/** The values of a property in a response, in their order. */
	static String values(String body, String property) {
		List<String> values = new ArrayList<String>();
		// The capture stops at a quote, comma or closing brace, so it takes a string value without
		// its quotes or a number as written: "name":"Bob" gives Bob, "amount":75.25 gives 75.25.
		Matcher matcher = Pattern.compile("\"" + property + "\":\"?([^\",}]*)").matcher(body);
		while (matcher.find()) {
			values.add(matcher.group(1));
		}
		// List.toString gives the [a, b] form the tests compare against.
		return values.toString();
	}
}
