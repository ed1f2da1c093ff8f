/*
 * Starts the test web application in an embedded Jetty once per class and drives its EXAMPLE
 * services, SHOP and MASHUP, over real HTTP. start binds a free port and builds the base URL, and
 * each test goes through the send, get and header helpers. All tests share one server and its
 * data, so products and categories created in one test stay for the others. Checks that could see
 * that data compare against a lower bound or against a count read before the change. Two tests
 * also change static registries directly and then observe the effect over HTTP.
 */
package com.sap.gateway.core.odata4sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.gateway.core.api.provider.data.BaseDataProvider;
import com.sap.gateway.core.api.srvrepo.IServiceInfo;
import com.sap.gateway.core.api.srvrepo.ServiceRepositoryProviderFacade;
import com.sap.gateway.core.internal.MashServiceRegistry;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.provider.Association;
import org.apache.olingo.odata2.api.edm.provider.Schema;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.api.uri.UriParser;
import org.apache.olingo.odata2.api.uri.info.PostUriInfo;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The example services of src/test/webapp/WEB-INF/web.xml (Olingo's servlet with ServiceFactory, started by
 * ServiceInitializer) in an embedded Jetty.
 */
class ServiceFactoryTest {
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	private static Server server;
	private static String base;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the operating system choose a free port. The real port is known only after
		// start, so it is read back from the first connector when base is built.
		server = new Server(0);
		WebAppContext webApp = new WebAppContext("src/test/webapp", "/");
		// Parent-first class loading makes the web app use the test classpath's classes. The
		// static registries that the tests change directly, MashServiceRegistry and
		// ServiceRepositoryProviderFacade, are then the ones the servlet reads.
		webApp.setParentLoaderPriority(true);
		server.setHandler(webApp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/odata/EXAMPLE/";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Headers come as name and value pairs: headers[i] is a name and headers[i + 1] its value, so
	 * an odd count throws ArrayIndexOutOfBoundsException. A null body sends no body, as for GET
	 * and DELETE.
	 */
	private static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return CLIENT.send(request.build(), BodyHandlers.ofString());
	}

	private static HttpResponse<String> get(String path, String... headers) throws Exception {
		return send("GET", path, null, headers);
	}

	private static String header(HttpResponse<?> response, String name) {
		// Gives null when the header is absent. sapStatistics relies on this to show that the java
		// statistics header is left out.
		return response.headers().firstValue(name).orElse(null);
	}

	@Test
	void serviceDocumentAndUnknownService() throws Exception {
		HttpResponse<String> response = get("SHOP/");
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("<collection href=\"Products\">"));
		assertEquals(404, get("NOPE/").statusCode());
		// A version that is not a number, as in ";v=x", answers 404 just like an unknown service,
		// because PathInfoExtractor turns the NumberFormatException into SERVICE_NOT_FOUND.
		assertEquals(404, get("SHOP;v=x/").statusCode());
	}

	@Test
	void metadataThroughCacheModelProvider() throws Exception {
		HttpResponse<String> response = get("SHOP/$metadata");
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("<EntityType Name=\"Category\">"));
		// Sending the first response's Last-Modified back as If-Modified-Since gives 304, so a
		// second metadata read reports the same modification time as the first.
		assertEquals(304, get("SHOP/$metadata", "If-Modified-Since", header(response, "Last-Modified")).statusCode());
	}

	@Test
	void entitySetInPagesWithInlineCount() throws Exception {
		String body = get("SHOP/Products?$inlinecount=allpages").body();
		assertTrue(body.contains("<m:count>"));
		// Splitting on "<entry" gives one piece more than there are matches: 3 pieces means a page
		// of 2 entries. The next link carries skiptoken P2 and keeps $inlinecount, with & escaped
		// as &amp; in the XML.
		assertEquals(2, body.split("<entry").length - 1);
		assertTrue(body.contains("href=\"Products?$skiptoken=P2&amp;$inlinecount=allpages\" rel=\"next\""));
		body = get("SHOP/Products?$skiptoken=P2").body();
		// The page for skiptoken P2 starts after P2, so it holds P3 but not P2.
		assertTrue(body.contains("Products('P3')") && !body.contains("Products('P2')"));
	}

	@Test
	void entityWithETag() throws Exception {
		HttpResponse<String> response = get("SHOP/Categories(2)");
		assertEquals(200, response.statusCode());
		String etag = header(response, "ETag");
		assertEquals("W/\"1\"", etag);
		// If-None-Match with the current weak ETag answers 304 Not Modified. If-Match with a stale
		// ETag such as W/"0" answers 412 Precondition Failed.
		assertEquals(304, get("SHOP/Categories(2)", "If-None-Match", etag).statusCode());
		assertEquals(412, get("SHOP/Categories(2)", "If-Match", "W/\"0\"").statusCode());
	}

	@Test
	void propertiesValueAndCount() throws Exception {
		assertTrue(get("SHOP/Products('P3')/Name").body().endsWith(">Desk lamp</Name>"));
		assertTrue(get("SHOP/Products('P3')/Details").body().contains("<Color>black</Color><Weight>1.2</Weight>"));
		assertEquals("Desk lamp", get("SHOP/Products('P3')/Name/$value").body());
		// The count is only bounded below, because other tests add products to the shared server.
		assertTrue(Integer.parseInt(get("SHOP/Products/$count").body()) >= 3);
	}

	@Test
	void expandOfTheAssociation() throws Exception {
		String body = get("SHOP/Categories(2)?$expand=Products&$format=json").body();
		assertTrue(body.contains("\"Products\":{\"results\":[{") && body.contains("\"Name\":\"Desk lamp\""), body);
	}

	@Test
	void createUpdateDelete() throws Exception {
		String json = "{\"Id\":\"P9\",\"Name\":\"Sofa\",\"CategoryId\":1,\"Details\":{\"Color\":\"grey\",\"Weight\":40.0}}";
		HttpResponse<String> response = send("POST", "SHOP/Products", json, "Content-Type", "application/json");
		assertEquals(201, response.statusCode());
		// Location is an absolute URL, so only its end, the new entity's key path, is compared.
		assertTrue(header(response, "Location").endsWith("/SHOP/Products('P9')"));
		assertEquals(204, send("PUT", "SHOP/Products('P9')", json.replace("grey", "green"), "Content-Type", "application/json").statusCode());
		assertEquals(204, send("MERGE", "SHOP/Products('P9')", "{\"Name\":\"Couch\"}", "Content-Type", "application/json").statusCode());
		String body = get("SHOP/Products('P9')?$format=json").body();
		assertTrue(body.contains("\"Name\":\"Couch\"") && body.contains("\"Color\":\"green\""), body);
		assertEquals(204, send("DELETE", "SHOP/Products('P9')", null).statusCode());
		// After the DELETE a read of the same key is 404, which shows the entity is gone and not
		// only hidden.
		assertEquals(404, get("SHOP/Products('P9')").statusCode());
		// a deep insert answers with its inline entries
		response = send("POST", "SHOP/Categories", "{\"Id\":7,\"Name\":\"Deep\",\"Version\":1,\"Products\":[{\"Id\":\"P70\"}]}",
				"Content-Type", "application/json", "Accept", "application/json");
		assertEquals(201, response.statusCode(), response.body());
		assertTrue(response.body().contains("\"Id\":\"P70\""), response.body());
	}

	@Test
	void mediaEntity() throws Exception {
		HttpResponse<String> response = send("POST", "SHOP/Pictures", "PNG", "Content-Type", "image/png", "Slug", "Sofa");
		assertEquals(201, response.statusCode());
		assertTrue(response.body().contains("<d:Title>Sofa</d:Title>"));
		// Location is absolute, but get prepends base, so everything up to "/SHOP/" is cut away to
		// leave a path relative to base.
		String picture = header(response, "Location").replaceAll(".*/SHOP/", "SHOP/");
		response = get(picture + "/$value");
		assertEquals("PNG", response.body());
		assertEquals("image/png", header(response, "Content-Type"));
		assertEquals(204, send("PUT", picture + "/$value", "GIF", "Content-Type", "image/gif").statusCode());
		assertEquals("GIF", get(picture + "/$value").body());
		response = send("DELETE", picture + "/$value", null);
		// Deleting only the media value answers 501 with the provider's not-implemented message.
		// Deleting the media entity itself, two lines below, succeeds.
		assertEquals(501, response.statusCode());
		assertTrue(response.body().contains("The operation deleteEntityMedia is not implemented"), response.body());
		assertEquals(204, send("DELETE", picture, null).statusCode());
		assertEquals(404, get(picture).statusCode());
	}

	@Test
	void functionImports() throws Exception {
		String body = get("SHOP/ProductsByCategory?CategoryId=2").body();
		assertTrue(body.contains("Products('P3')") && !body.contains("Products('P1')"));
		// ProductCount returns a single Edm.Int32 as an XML element whose whole text is digits.
		assertTrue(get("SHOP/ProductCount").body().matches(".*<ProductCount [^>]*>\\d+</ProductCount>"));
	}

	@Test
	void batchWithReadAndChangeSet() throws Exception {
		String part = "Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n";
		String create = "POST Products HTTP/1.1\r\nContent-Type: application/json\r\n\r\n{\"Id\":\"%s\",\"Name\":\"Shelf\",\"CategoryId\":1}\r\n";
		// The multipart body uses CRLF line ends. Boundary b wraps a GET of P2's Name and a change
		// set. The change set has boundary c and holds two POSTs creating P7 and P8. Each request
		// ends its headers with an empty line, and the closing markers --c-- and --b-- end the two
		// levels.
		String batch = "--b\r\n" + part + "GET Products('P2')/Name HTTP/1.1\r\n\r\n\r\n"
				+ "--b\r\nContent-Type: multipart/mixed; boundary=c\r\n\r\n--c\r\n" + part + String.format(create, "P7")
				+ "--c\r\n" + part + String.format(create, "P8") + "--c--\r\n\r\n--b--\r\n";
		HttpResponse<String> response = send("POST", "SHOP/$batch?sap-statistics=true", batch, "Content-Type", "multipart/mixed; boundary=b");
		// A batch answers 202. Inside it, P2's name is Table, and the split count of 2 shows that
		// both POSTs in the change set were created.
		assertEquals(202, response.statusCode());
		assertTrue(header(response, "sap-statistics-java").contains("total="));
		assertTrue(response.body().contains(">Table</Name>"), response.body());
		assertEquals(2, response.body().split("HTTP/1.1 201 Created").length - 1);
		// Reading P8 afterwards shows that the change set was committed.
		assertEquals(200, get("SHOP/Products('P8')").statusCode());
	}

	@Test
	void sapStatistics() throws Exception {
		// sap-statistics=true adds the java statistics header. The hciodp parameter adds both the
		// hciodp and scc headers. With both parameters, only hciodp is reported and the java
		// header is absent.
		assertTrue(header(get("SHOP/?sap-statistics=true"), "sap-statistics-java").contains("total="));
		HttpResponse<String> response = get("SHOP/?sap-statistics-hciodp=true");
		Matcher total = Pattern.compile("total=(\\d+)").matcher(header(response, "sap-statistics-hciodp"));
		// The total parsed from the hciodp header is bounded below 60000 as a check of its size.
		assertTrue(total.find() && Long.parseLong(total.group(1)) < 60000, total.toString());
		assertTrue(header(response, "sap-statistics-scc").contains("total="));
		response = get("SHOP/?sap-statistics-hciodp=true&sap-statistics=true");
		assertTrue(header(response, "sap-statistics-hciodp").contains("total=") && header(response, "sap-statistics-java") == null);
	}

	@Test
	void virusScanRefusesMedia() throws Exception {
		// The count read before the upload is compared with the one read after, to show that the
		// refused upload, answered 500, stored no picture.
		String count = get("SHOP/Pictures/$count").body();
		// This is the standard antivirus test file content, used to set off the virus scan.
		String eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
		assertEquals(500, send("POST", "SHOP/Pictures", eicar, "Content-Type", "text/plain", "Slug", "virus").statusCode());
		assertEquals(count, get("SHOP/Pictures/$count").body());
	}

	@Test
	void mashUpWithCrossServiceNavigation() throws Exception {
		assertTrue(get("MASHUP/$metadata").body().contains("<FunctionImport Name=\"ProductCount\" ReturnType=\"Edm.Int32\""));
		assertTrue(get("SHOP/$metadata").body().contains("<End Type=\"SHOP.Category\""));
		assertTrue(get("MASHUP/Products?$format=json").body().contains("\"Name\":\"Chair\""));
		String body = get("MASHUP/Products('P3')/InCategory?$format=json").body();
		assertTrue(body.contains("\"Name\":\"Lamps\""), body);
		assertEquals(200, get("MASHUP/ProductCount").statusCode());
		// a key-to-property cross-service navigation (here SHOP's own Category_Products on Name) that no service
		// serves is counted by reading the set through the request's own key
		MashServiceRegistry.AssociationBundle bundle = new MashServiceRegistry.AssociationBundle();
		// The bundle maps the association onto the target property Name.
		bundle.targetPropertyNames = List.of("Name");
		MashServiceRegistry.addAssociationBundle(ServiceRepositoryProviderFacade.getService("EXAMPLE", "SHOP", 1),
				new Schema().setNamespace("SHOP"), new Association().setName("Category_Products"), bundle);
		assertEquals("1", get("SHOP/Categories(2)/Products/$count").body());
	}

	/**
	 * The MASHUP example has no to-one navigation from a type without cross-service names to one with names, so a
	 * provider whose service gives MASHUP.Category alone the cross-service name Products is handed a product whose
	 * inline category holds Products.
	 */
	@Test
	void crossServiceNameInNestedEntryRefused() throws Exception {
		// The metadata is read from the live MASHUP service, so the Edm and the PostUriInfo for a
		// POST to Products match what the server serves, without an HTTP request.
		Edm edm = EntityProvider.readMetadata(new ByteArrayInputStream(get("MASHUP/$metadata").body().getBytes(StandardCharsets.UTF_8)), false);
		PostUriInfo uriInfo = (PostUriInfo) UriParser.parse(edm, List.of(UriParser.createPathSegment("Products", null)), Map.of());
		String product = "{\"Id\":\"P20\",\"Name\":\"Bed\",\"CategoryId\":1,\"InCategory\":{\"Id\":1,\"Name\":\"Beds\",\"Version\":1,\"Products\":[]}}";
		ODataEntry entry = EntityProvider.readEntry("application/json", uriInfo.getStartEntitySet(),
				new ByteArrayInputStream(product.getBytes(StandardCharsets.UTF_8)), EntityProviderReadProperties.init().build());
		IServiceInfo service = ServiceRepositoryProviderFacade.getService("EXAMPLE", "SHOP", 1);
		// Registering Products as a cross-service name of MASHUP.Category makes the inline
		// category's Products property count as cross-service, even though its list is empty.
		MashServiceRegistry.addCrossServiceNavigationPropertyName(service, new Schema().setNamespace("MASHUP"), "Category", "Products");
		ODataException refused = assertThrows(ODataException.class,
				() -> new BaseDataProvider(service).createEntity(uriInfo, entry, "application/json", null, null));
		assertEquals("cross-service deep insert is not supported", refused.getMessage());
		// posted through a navigation, the entry is checked as the target's type
		HttpResponse<String> response = send("POST", "MASHUP/Categories(1)/Products", product, "Content-Type", "application/json");
		assertTrue(response.body().contains("cross-service deep insert is not supported"), response.body());
	}

	@Test
	void sapMessageFromMessageContainer() throws Exception {
		HttpResponse<String> response = send("POST", "SHOP/Categories", "{\"Id\":5,\"Name\":\"Rugs\",\"Version\":1}",
				"Content-Type", "application/json");
		// The message container's text comes back in the sap-message header as an XML notification
		// with empty details.
		assertEquals("<notification><message>Categories 5 created</message><details></details></notification>",
				header(response, "sap-message"));
	}
}
