/*
 * Starts an embedded Jetty with the OData listener and servlets, wired by init parameters to the
 * nested Factory, Model and Provider. It then sends real HTTP requests to check reading,
 * streaming, paging, writes through extensions, batch transactions, statistics, actions and cache
 * clearing. The static STORE is the data every nested class reads and writes, TX logs batch
 * transaction calls and ACTIONS counts action calls, so tests see each other's effects. A test
 * that changes shared data either restores it or leaves only rows that no other assertion depends
 * on.
 */
package com.sap.gateway.v4.rt.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.gateway.v4.rt.api.AbstractEdmProvider;
import com.sap.gateway.v4.rt.api.ExtensionConfig;
import com.sap.gateway.v4.rt.api.ReadEntityCollectionIteratorResultType;
import com.sap.gateway.v4.rt.api.RuntimeProvider;
import com.sap.gateway.v4.rt.api.RuntimeProviderFactory;
import com.sap.gateway.v4.rt.api.extensions.BatchExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.DataProviderExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.ExtendBatchProcessor;
import com.sap.gateway.v4.rt.api.extensions.ExtendDataProvider;
import com.sap.gateway.v4.rt.api.extensions.ExtendProcessor;
import com.sap.gateway.v4.rt.api.extensions.ExtensionException;
import com.sap.gateway.v4.rt.api.extensions.ExtensionRegistry;
import com.sap.gateway.v4.rt.api.extensions.ProcessorExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.RequestType;
import com.sap.gateway.v4.rt.api.internal.TransactionParams;
import com.sap.gateway.v4.rt.core.BaseDataProvider;
import com.sap.gateway.v4.rt.core.DefaultRuntimeProvider;
import com.sap.gateway.v4.rt.core.RuntimeProviderFacade;
import com.sap.gateway.v4.rt.core.extensions.ExtensionRegistryImpl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.EntityIterator;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAction;
import org.apache.olingo.commons.api.edm.provider.CsdlActionImport;
import org.apache.olingo.commons.api.edm.provider.CsdlComplexType;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.core.uri.parser.Parser;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The V4 web application as web.xml joins it (listener, ODataServlet, MaintainanceServlet), in an
 * embedded Jetty, over a test model and a test data provider; the extensions are found by the
 * class path scan.
 */
class ODataWebAppTest {
	/**
	 * Entity lists keyed by entity set name. CopyOnWriteArrayList lets the extension and the tests
	 * change a list while a streamed response iterates over a snapshot of it.
	 */
	static final Map<String, List<Entity>> STORE = new ConcurrentHashMap<>();
	/**
	 * Holds "close", "commit", "rollback" and "autocommit …" in call order, as added by the
	 * Provider's batch transaction methods.
	 */
	static final List<String> TX = new CopyOnWriteArrayList<>();
	/**
	 * Raised by one on each call of Provider.handleActionGeneric.
	 */
	static final AtomicInteger ACTIONS = new AtomicInteger();
	static Server server;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// Products are keyed by Int32 ID, so 1 and 2 serialize as JSON numbers.
		STORE.put("Products", new CopyOnWriteArrayList<>(Arrays.asList(entity("ID", 1, "Pen"), entity("ID", 2, "Ink"))));
		ComplexValue place = new ComplexValue();
		place.getValue().add(new Property(null, "City", ValueType.PRIMITIVE, "Rome"));
		// Only Category a has the complex Place. The key b'c holds a quote so the doubled-quote
		// key syntax can be tested.
		STORE.put("Categories", new CopyOnWriteArrayList<>(Arrays.asList(
				entity("Code", "a", "Alpha").addProperty(new Property(null, "Place", ValueType.COMPLEX, place)), entity("Code", "b'c", "Beta"))));
		// Port 0 lets Jetty pick a free port; base is read from the started server.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		// The factory, model and provider class names go in as the init parameters RPF, MPC and
		// DPC, for the listener to pick up.
		context.setInitParameter("RPF", Factory.class.getName());
		context.setInitParameter("MPC", Model.class.getName());
		context.setInitParameter("DPC", Provider.class.getName());
		context.addEventListener(new ODataApplicationInitializer());
		context.addServlet(ODataServlet.class, "/odata/*");
		context.addServlet(MaintainanceServlet.class, "/maintenance/*");
		server.setHandler(context);
		server.start();
		// base is built by appending "odata/" to the server URI, so test paths such as "svc/..."
		// are appended without a leading slash.
		base = server.getURI().toString() + "odata/";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static Entity entity(String key, Object value, String name) {
		return new Entity().addProperty(new Property(null, key, ValueType.PRIMITIVE, value))
				.addProperty(new Property(null, "Name", ValueType.PRIMITIVE, name));
	}

	static HttpResponse<String> send(String method, String path, String contentType, String body) throws Exception {
		// A path starting with http is used as it is, which lets the maintenance test reach a
		// servlet outside /odata. Any other path is taken relative to base.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : base + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (contentType != null) {
			request.header("Content-Type", contentType);
		}
		// A new client is made for each call, and the response body is read whole as a string.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> get(String path) throws Exception {
		return send("GET", path, null, null);
	}

	@Test
	void endpointListThroughTheFactoryAndWithoutOne() throws Exception {
		// The factory's only endpoint, svc, must be listed with its full URL under base.
		assertTrue(get("").body().contains("\"name\":\"svc\",\"url\":\"" + base + "svc\""));
		// Without a factory the root lists nothing. The finally restores the last constructed
		// Factory, since later requests resolve their providers through the facade.
		RuntimeProviderFacade.setRuntimeProviderFactory(null);
		try {
			assertEquals("{\"value\":[]}", get("").body().trim());
		} finally {
			RuntimeProviderFacade.setRuntimeProviderFactory(Factory.instance);
		}
	}

	@Test
	void metadata() throws Exception {
		HttpResponse<String> response = get("svc/$metadata");
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("<EntitySet Name=\"Categories\" EntityType=\"Test.Category\""));
	}

	@Test
	void readCollectionStreamedThroughTheIterator() throws Exception {
		HttpResponse<String> response = get("svc/Products");
		assertEquals(200, response.statusCode());
		// Both stored products must come through the iterator in store order, with ID as a number
		// and Name as a string.
		assertTrue(response.body().contains("{\"ID\":1,\"Name\":\"Pen\"},{\"ID\":2,\"Name\":\"Ink\"}"), response.body());
		// a value that does not fit its type fails the stream partway: the error callback writes the error
		Entity bad = entity("ID", "x", "Bad");
		// Added last, so the two valid rows are already written when the String ID "x" fails to
		// serialize as Int32.
		STORE.get("Products").add(bad);
		try {
			assertTrue(get("svc/Products").body().contains("{\"error\":"));
		} finally {
			// Removed in finally so the collection stays valid for other tests even when the
			// assertion fails.
			STORE.get("Products").remove(bad);
		}
	}

	@Test
	void readEntityByIntegerAndStringKeyAndMissingKeys() throws Exception {
		// The doubled quote in the key literal addresses the stored key b'c.
		assertTrue(get("svc/Categories('b''c')").body().contains("\"Name\":\"Beta\""));
		assertEquals(404, get("svc/Categories('x')").statusCode());
		// no data at all for the set: the provider answers null
		assertEquals(404, get("svc/Archive(1)").statusCode());
	}

	@Test
	void readThroughProcessorExtensionWithPerformDefault() throws Exception {
		// Products(2) goes through Extensions.read, which performs the default read and then adds
		// the header.
		HttpResponse<String> response = get("svc/Products(2)");
		assertTrue(response.body().contains("\"Name\":\"Ink\""), response.body());
		assertEquals("read", response.headers().firstValue("x-extension").orElse(null));
		// the 404 of the default read comes through the extension
		assertEquals(404, get("svc/Products(99)").statusCode());
	}

	@Test
	void countValueOfAPropertyAndAComplexProperty() throws Exception {
		// $count answers with the size of the Categories list, as returned by countEntitySet.
		assertEquals("2", get("svc/Categories/$count").body());
		// $value gives the raw primitive value without a JSON wrapper.
		assertEquals("Alpha", get("svc/Categories('a')/Name/$value").body());
		// Served through Provider.readComplex, which takes Place from the entity read by key.
		assertTrue(get("svc/Categories('a')/Place").body().contains("\"City\":\"Rome\""));
	}

	@Test
	void pagesOfATopLargerThanThePageSize() throws Exception {
		// A Parser over the test Model lets the paging logic run directly, without HTTP.
		Parser parser = new Parser(OData.newInstance().createServiceMetadata(new Model(), new ArrayList<>()).getEdm(),
				OData.newInstance());
		// Pages of 2 are forced by overriding getPageSize.
		BaseDataProvider provider = new BaseDataProvider() {
			public Long getPageSize(UriInfo uriInfo) {
				return 2L;
			}
		};
		ODataRequest request = new ODataRequest();
		// appendNextLink sees this raw URI, whose skiptoken 4 matches the second computePageValues
		// call.
		request.setRawRequestUri(base + "svc/Products?$top=5&$skiptoken=4");
		// $top=5 in pages of 2: a page holds at most 2, and the last page holds 1 and links no further
		provider.computePageValues(parser.parseUri("Products", "$top=5&$skiptoken=2", null, null), request);
		assertEquals(2L, provider.getPageTop());
		provider.computePageValues(parser.parseUri("Products", "$top=5&$skiptoken=4", null, null), request);
		EntityCollection last = new EntityCollection();
		provider.appendNextLink(last, request);
		assertEquals(1L, provider.getPageTop());
		assertNull(last.getNext());
		// An explicit $skip adds to the skiptoken, so 1 + 2 gives 3. The top stays min(2, 5 − 2) =
		// 2, as in the first call.
		provider.computePageValues(parser.parseUri("Products", "$skip=1&$top=5&$skiptoken=2", null, null), request);
		assertEquals(3L, provider.getPageSkip());
		assertEquals(2L, provider.getPageTop());
	}

	@Test
	void createUpdateDeleteThroughDataProviderExtension() throws Exception {
		// There is no key in the URI, so Extensions.write finds no old row and appends the
		// payload. The 201 body comes from the read-back the extension requests.
		HttpResponse<String> created = send("POST", "svc/Products", "application/json", "{\"ID\":5,\"Name\":\"Cap\"}");
		assertEquals(201, created.statusCode(), created.body());
		assertTrue(created.body().contains("\"Name\":\"Cap\""));
		// The PATCH payload holds only Name, which the extension copies onto the stored entity
		// found by ID 5.
		HttpResponse<String> updated = send("PATCH", "svc/Products(5)", "application/json", "{\"Name\":\"Lid\"}");
		assertTrue(updated.body().contains("\"Name\":\"Lid\""), updated.body());
		// A DELETE has no deserialized payload, and that is how the extension tells it apart and
		// removes the row.
		assertEquals(204, send("DELETE", "svc/Products(5)", null, null).statusCode());
		assertEquals(404, get("svc/Products(5)").statusCode());
	}

	@Test
	void batchWithAChangeSet() throws Exception {
		// The outer boundary b holds a plain GET and a change set with boundary cs containing one
		// POST. Parts are separated by CRLF, as multipart requires.
		String body = String.join("\r\n", "--b", "Content-Type: application/http", "Content-Transfer-Encoding: binary", "",
				"GET Categories HTTP/1.1", "", "", "--b", "Content-Type: multipart/mixed; boundary=cs", "", "--cs",
				"Content-Type: application/http", "Content-Transfer-Encoding: binary", "Content-ID: 1", "",
				"POST Products HTTP/1.1", "Content-Type: application/json", "", "{\"ID\":7,\"Name\":\"Box\"}", "--cs--",
				"--b--", "");
		HttpResponse<String> response = send("POST", "svc/$batch", "multipart/mixed; boundary=b", body);
		// 202 is the status of the $batch response itself. The inner responses, among them the 201
		// of the POST, are in its body.
		assertEquals(202, response.statusCode(), response.body());
		assertTrue(response.body().contains("\"Name\":\"Beta\"") && response.body().contains("HTTP/1.1 201"), response.body());
		// The change set succeeded, so the log must hold a commit and no rollback.
		assertTrue(TX.contains("commit") && !TX.contains("rollback"), TX.toString());
		// Product 7 stays in the store, and no other assertion depends on its absence.
		assertEquals(200, get("svc/Products(7)").statusCode());
		// a batch that cannot be parsed still closes the data source
		TX.clear();
		send("POST", "svc/$batch", "multipart/mixed; boundary=b", "--b\r\ngarbage\r\n--b--\r\n");
		// TX was cleared just before, so this equality proves the unparsable batch called only
		// close.
		assertEquals(List.of("close"), TX);
	}

	@Test
	void batchExtensionWithoutProcessorExtensions() throws Exception {
		String body = String.join("\r\n", "--b", "Content-Type: application/http", "Content-Transfer-Encoding: binary", "",
				"GET Categories HTTP/1.1", "", "", "--b--", "");
		// The batch service uses the registry filled in Factory.getRuntimeProvider, which holds
		// BatchExtension and no processor extensions.
		HttpResponse<String> response = send("POST", "batch/$batch", "multipart/mixed; boundary=b", body);
		assertTrue(response.body().contains("\"Name\":\"Beta\""), response.body());
		assertEquals("batch", response.headers().firstValue("x-extension").orElse(null));
	}

	@Test
	void statisticsHeader() throws Exception {
		// The query option asks for the statistics header, whose value starts with the total.
		String statistics = get("svc/Categories?sap-statistics-xsa-java-odatav4=true").headers()
				.firstValue("sap-statistics-xsa-java-odatav4").orElse("");
		assertTrue(statistics.startsWith("total="), statistics);
		// Without the option, no statistics header is sent.
		assertTrue(get("svc/Categories").headers().firstValue("sap-statistics-xsa-java-odatav4").isEmpty());
	}

	@Test
	void actionWithProcessorExtensions() throws Exception {
		int before = ACTIONS.get();
		// Reset is the action import the Model returns for any name. The provider returns null,
		// and the request is answered 204.
		assertEquals(204, send("POST", "svc/Reset", "application/json", "{}").statusCode());
		// the data provider extensions of Products leave the action to the provider
		assertEquals(before + 1, ACTIONS.get());
	}

	@Test
	void maintenanceClearsTheProviders() throws Exception {
		int before = Factory.cleaned;
		// The maintenance servlet is outside /odata, so the full server URI is used.
		assertTrue(get(server.getURI() + "maintenance/").body().contains("CACHE CLEARED"));
		// Clearing reaches this Factory's cleanProviders, which only counts the calls.
		assertEquals(before + 1, Factory.cleaned);
	}

	/**
	 * The service "svc", and the service "batch" whose registry holds the batch extension alone, as the
	 * CDS factory fills a registry per service; split 1 as the CDS factory has it.
	 */
	public static class Factory extends RuntimeProviderFactory {
		/**
		 * Set by each construction. The endpoint test restores the facade's factory from it.
		 */
		static Factory instance;
		static int cleaned;
		String mpc, dpc;
		ExtensionConfig extensionConfig;
		/**
		 * Both providers are built together on the first getRuntimeProvider call.
		 */
		RuntimeProvider provider, batchProvider;

		public Factory() {
			instance = this;
		}

		/**
		 * synchronized so that concurrent first requests build the providers only once.
		 */
		public synchronized RuntimeProvider getRuntimeProvider(String url) {
			if (provider == null) {
				// mpc, dpc and extensionConfig must be set through the setters before the first
				// request arrives.
				provider = new DefaultRuntimeProvider(mpc, dpc, extensionConfig);
				ExtensionRegistry batchRegistry = ExtensionRegistryImpl.getInstance("batch");
				// A separate registry named batch gets only BatchExtension, so the batch service
				// runs with that single extension.
				batchRegistry.registerExtensions(List.of(BatchExtension.class));
				// This provider takes a Model instance, not the class name held in mpc.
				batchProvider = new DefaultRuntimeProvider(new Model(), dpc, batchRegistry);
			}
			// URLs are matched by prefix: /svc… and /batch… get their own provider, and any other
			// URL gets null.
			return url.startsWith("/svc") ? provider : url.startsWith("/batch") ? batchProvider : null;
		}

		public void setMPC(String mpc) {
			this.mpc = mpc;
		}

		public void setDPC(String dpc) {
			this.dpc = dpc;
		}

		public void setExtensionConfig(ExtensionConfig extensionConfig) {
			this.extensionConfig = extensionConfig;
		}

		public int getSplit() {
			return 1;
		}

		public void cleanProviders() {
			cleaned++;
		}

		public Set<String> getEndPoints() {
			// Only svc is listed, so batch is served but does not appear in the endpoint list.
			return Set.of("svc");
		}
	}

	public static class Model extends AbstractEdmProvider {
		/**
		 * Archive shares the Product type but has no STORE entry, which is how the missing-data
		 * 404 is tested.
		 */
		final CsdlEntityContainer container = new CsdlEntityContainer().setName("Container").setEntitySets(Arrays.asList(
				set("Products", "Product"), set("Categories", "Category"), set("Archive", "Product")));
		final CsdlSchema schema = new CsdlSchema().setNamespace("Test").setEntityContainer(container).setEntityTypes(
				Arrays.asList(type("Product", "ID", EdmPrimitiveTypeKind.Int32), type("Category", "Code", EdmPrimitiveTypeKind.String)))
				.setComplexTypes(Arrays.asList(new CsdlComplexType().setName("Place").setProperties(Arrays.asList(
						new CsdlProperty().setName("City").setType(EdmPrimitiveTypeKind.String.getFullQualifiedName())))));

		static CsdlEntitySet set(String name, String type) {
			return new CsdlEntitySet().setName(name).setType(new FullQualifiedName("Test", type));
		}

		/** A Category has a Place too. */
		static CsdlEntityType type(String name, String key, EdmPrimitiveTypeKind keyType) {
			// Each type has its key property and Name. The list is mutable so Place can be
			// appended.
			List<CsdlProperty> properties = new ArrayList<>(Arrays.asList(
					new CsdlProperty().setName(key).setType(keyType.getFullQualifiedName()),
					new CsdlProperty().setName("Name").setType(EdmPrimitiveTypeKind.String.getFullQualifiedName())));
			if (name.equals("Category")) {
				properties.add(new CsdlProperty().setName("Place").setType(new FullQualifiedName("Test", "Place")));
			}
			// The key is the single property named by key.
			return new CsdlEntityType().setName(name).setKey(Arrays.asList(new CsdlPropertyRef().setName(key)))
					.setProperties(properties);
		}

		public List<CsdlSchema> getSchemas() {
			return Arrays.asList(schema);
		}

		public CsdlEntityContainer getEntityContainer() {
			return container;
		}

		public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName name) {
			// Every lookup answers Test.Container, whatever name is asked for.
			return new CsdlEntityContainerInfo().setContainerName(new FullQualifiedName("Test", "Container"));
		}

		public CsdlEntityType getEntityType(FullQualifiedName name) {
			// The type is looked up by simple name only; the namespace is not compared.
			return schema.getEntityType(name.getName());
		}

		public CsdlComplexType getComplexType(FullQualifiedName name) {
			return schema.getComplexType(name.getName());
		}

		public CsdlEntitySet getEntitySet(FullQualifiedName container, String name) {
			// Every set comes from the one container, whatever container name is passed.
			return this.container.getEntitySet(name);
		}

		public List<CsdlAction> getActions(FullQualifiedName name) {
			// Every name gets the same unbound action Reset, with no parameters and no return
			// type.
			return Arrays.asList(new CsdlAction().setName("Reset"));
		}

		public CsdlActionImport getActionImport(FullQualifiedName container, String name) {
			// Every import name resolves to Reset.
			return new CsdlActionImport().setName("Reset").setAction(new FullQualifiedName("Test", "Reset"));
		}
	}

	/** Reads the store; streams collections; keeps a log of the batch transaction calls. */
	public static class Provider extends BaseDataProvider implements TransactionParams {
		public EntityCollection readEntitySimple(EdmEntitySet entitySet, ODataRequest request) {
			// Builds a new collection over the current rows rather than handing out the store
			// list.
			List<Entity> entities = STORE.get(entitySet.getName());
			if (entities == null) {
				return null;
			}
			EntityCollection collection = new EntityCollection();
			collection.getEntities().addAll(entities);
			return collection;
		}

		public int countEntitySet(UriInfo uriInfo, ODataRequest request) {
			// Takes the set from the first URI segment; the count is the list's current size.
			return STORE.get(((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getEntitySet().getName()).size();
		}

		public Object readComplex(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
			// readEntity is BaseDataProvider's lookup by key; only Place is taken from the entity
			// it returns.
			return readEntity(uriInfo, request).getEntity().getProperty("Place");
		}

		public Object handleActionGeneric(UriInfo uriInfo, ODataRequest request) {
			ACTIONS.incrementAndGet();
			return null;
		}

		public Boolean isStreaming() {
			// Marks the provider as streaming, the mode the collection test relies on for its
			// error written partway through the stream.
			return true;
		}

		public ReadEntityCollectionIteratorResultType readEntityCollectionIterator(UriInfo uriInfo, ODataRequest request) {
			Iterator<Entity> entities = readEntitySimple(
					((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getEntitySet(), request).iterator();
			// Wraps the store list's iterator, which is a snapshot, so rows added while streaming
			// are not seen.
			EntityIterator iterator = new EntityIterator() {
				public boolean hasNext() {
					return entities.hasNext();
				}

				public Entity next() {
					return entities.next();
				}
			};
			return new ReadEntityCollectionIteratorResultType(iterator, false, false, false, false, false, false);
		}

		public TransactionParams getTSParams() {
			// Returning itself sends the runtime's batch transaction calls to the methods below,
			// which log into TX.
			return this;
		}

		public void closeDataSourceForBatch() {
			TX.add("close");
		}

		public void setAutoCommitForDataSourceForBatch(boolean autoCommit) {
			TX.add("autocommit " + autoCommit);
		}

		public void commitDataSourceForBatch() {
			TX.add("commit");
		}

		public void rollBackDataSourceForBatch() {
			TX.add("rollback");
		}

		public void setIsBatchFlow(boolean isBatchFlow) {
		}

		public boolean isBatchFlow() {
			return false;
		}
	}

	public static class Extensions {
		/**
		 * Applies to reads of Products only; Categories reads do not pass through it.
		 */
		@ExtendProcessor(entitySet = "Products", requestTypes = RequestType.READ)
		public void read(ProcessorExtensionContext context) throws ExtensionException {
			context.getDSParams();
			context.performDefault();
			// The header is set after the default read, on the response that read produced.
			context.getODataResponse().setHeader("x-extension", "read");
		}

		/** Create, update and delete of Products on the store; the runtime reads the result back. */
		@ExtendDataProvider(entitySet = "Products", requestTypes = { RequestType.CREATE, RequestType.UPDATE, RequestType.DELETE })
		public void write(DataProviderExtensionContext context) {
			List<Entity> products = STORE.get("Products");
			// A DELETE carries no body, so the payload is null. POST and PATCH carry the entity.
			Entity payload = context.getDeserializerResult() == null ? null : context.getDeserializerResult().getEntity();
			List<UriParameter> keys = ((UriResourceEntitySet) context.getUriInfo().getUriResourceParts().get(0)).getKeyPredicates();
			// A copy of the list is searched. The first key predicate's text is compared with the
			// ID as text, e.g. "5" for 5. A request without keys, as a POST is, matches nothing.
			Entity old = new ArrayList<>(products).stream().filter(
					e -> !keys.isEmpty() && e.getProperty("ID").getValue().toString().equals(keys.get(0).getText()))
					.findFirst().orElse(null);
			if (payload == null) {
				products.remove(old);
			} else if (old == null) {
				products.add(payload);
			} else {
				// Only Name is copied; the stored entity keeps its ID.
				old.getProperty("Name").setValue(ValueType.PRIMITIVE, payload.getProperty("Name").getValue());
			}
			if (payload != null) {
				// Runs only after a create or an update, and asks the runtime to read the entity
				// back for the response body.
				context.setEntityToBeRead();
			}
		}
	}

	public static class BatchExtension {
		@ExtendBatchProcessor
		public void batch(BatchExtensionContext context) throws ExtensionException {
			// The default batch handling runs first, and the header goes onto the response it
			// produced.
			context.performDefault();
			context.getODataResponse().setHeader("x-extension", "batch");
		}
	}
}
