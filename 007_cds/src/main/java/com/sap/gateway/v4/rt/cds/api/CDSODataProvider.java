/*
 * Serves OData reads in process, without an HTTP layer. Each read method builds Olingo service
 * metadata from the shared EDM provider, parses a resource path and optional query into a UriInfo,
 * and passes it to the CDSDataProvider, which returns an entity or a collection. The EDM provider
 * is an anonymous subclass whose getConnection() is routed to this class's getConnection(), so
 * every read reuses or reopens the one connection held here. getJsonResponse also serializes the
 * collection to JSON. Each method catches its own failures and returns null.
 */
package com.sap.gateway.v4.rt.cds.api;

import com.sap.gateway.v4.rt.cds.CDSDataProvider;
import com.sap.gateway.v4.rt.cds.edm.CDSEdmProvider;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edmx.EdmxReference;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.serializer.ODataSerializer;
import org.apache.olingo.server.api.serializer.SerializerResult;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.core.uri.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDSODataProvider {

	private CDSDataProvider dataProvider;

	private CDSEdmProvider cdsEdmProvider;

	private String DB_USERNAME;

	private String DB_PASSWORD;

	private String DB_HOST;

	private int DB_PORT;

	private String SCHEMA;

	private Connection conn;
	public static Logger logger = LoggerFactory.getLogger(CDSODataProvider.class);

	/**
	 * The fields are assigned before the EDM provider is created because getConnection(), called
	 * while building it, reads them; the connection is therefore opened during construction.
	 */
	public CDSODataProvider(String DB_HOST, int DB_PORT, String DB_USERNAME, String DB_PASSWORD, String SCHEMA,
			String FQContext) {

		this.DB_USERNAME = DB_USERNAME;
		this.DB_HOST = DB_HOST;
		this.DB_PASSWORD = DB_PASSWORD;
		this.DB_PORT = DB_PORT;
		this.SCHEMA = SCHEMA;
		this.cdsEdmProvider = new CDSEdmProviderImpl(getConnection(), FQContext, SCHEMA) {
			// The inherited getConnection() is still called for its side effect of setting
			// namespace and context from FQContext; the connection it returns is dropped.
			@Override
			public Connection getConnection() {
				// Reads close the connection they used, so each one gets it reopened.
				super.getConnection();
				return CDSODataProvider.this.getConnection();
			}
		};
		this.dataProvider = new CDSDataProvider(cdsEdmProvider);
	}

	public Connection getConnection() {
		// The connection is opened once and reused until it is closed. On failure the exception is
		// only printed and null or the closed connection is returned, so the next call tries again.
		try {
			if (conn == null || conn.isClosed()) {
				// Loading the driver class by name registers it with DriverManager before the
				// jdbc:sap URL is used.
				Class.forName("com.sap.db.jdbc.Driver");
				String DB_READ_CONNECTION_URL = "jdbc:sap://" + DB_HOST + ":" + DB_PORT;
				conn = DriverManager.getConnection(DB_READ_CONNECTION_URL, DB_USERNAME, DB_PASSWORD);
				try (Statement stmtschema = conn.createStatement()) {
					// Unqualified table names in later queries on this connection resolve against
					// SCHEMA.
					stmtschema.execute("SET SCHEMA " + SCHEMA);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;

	}

	/**
	 * The name is parsed as a path with no query, so options such as $top are not applied here;
	 * getEntityCollectionfromURL takes them.
	 */
	public EntityCollection getEntityCollection(String entityName) {
		EntityCollection ec = null;
		OData odata = OData.newInstance();
		ServiceMetadata edm = odata.createServiceMetadata(cdsEdmProvider, new ArrayList<EdmxReference>());
		try {
			UriInfo uriInfo = new Parser(edm.getEdm(), odata).parseUri(entityName, null, null, null);
			ec = dataProvider.readEntityCollection(uriInfo, null).getEntityCollection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ec;
	}

	public Entity getEntity(String entityNamewithKey) {
		Entity entity = null;
		OData odata = OData.newInstance();
		ServiceMetadata edm = odata.createServiceMetadata(cdsEdmProvider, new ArrayList<EdmxReference>());
		try {
			// A leading "/" is added, so "Orders(1)" is parsed as "/Orders(1)" and the key
			// predicate selects one entity.
			UriInfo uriInfo = new Parser(edm.getEdm(), odata).parseUri("/" + entityNamewithKey, null, null, null);
			entity = dataProvider.readEntity(uriInfo, null).getEntity();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

	public EntityCollection getEntityCollectionfromURL(String url) {
		EntityCollection ec = null;
		OData odata = OData.newInstance();
		ServiceMetadata edm = odata.createServiceMetadata(cdsEdmProvider, new ArrayList<EdmxReference>());
		try {
			// Splits the path from the query on "?": "Orders?$top=2" parses path "Orders" with
			// query "$top=2". Text after a second "?" is dropped.
			String[] urlsplit = url.split(Pattern.quote("?"));
			// The length checks matter: "?" splits to an empty array, giving a null path, and
			// "Orders" has no second part, giving a null query.
			int len = urlsplit.length;
			UriInfo uriInfo = new Parser(edm.getEdm(), odata).parseUri((len > 0 ? urlsplit[0] : null),
					(len > 1 ? urlsplit[1] : null), null, null);
			ec = dataProvider.readEntityCollection(uriInfo, null).getEntityCollection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ec;
	}

	public InputStream getJsonResponse(String url) {
		EntityCollection ec = null;
		OData odata = OData.newInstance();
		SerializerResult serializerResult = null;
		ServiceMetadata edm = odata.createServiceMetadata(cdsEdmProvider, new ArrayList<EdmxReference>());
		try {
			ODataSerializer serializer = odata.createSerializer(ContentType.JSON);
			String[] urlsplit = url.split(Pattern.quote("?"));
			int len = urlsplit.length;
			UriInfo uriInfo = new Parser(edm.getEdm(), odata).parseUri((len > 0 ? urlsplit[0] : null),
					(len > 1 ? urlsplit[1] : null), null, null);
			ec = dataProvider.readEntityCollection(uriInfo, null).getEntityCollection();
			EdmEntityType targetEntityType = null;
			// Only an entity set as the first resource part is handled; any other kind fails the
			// cast, is logged, and the method returns null.
			targetEntityType = ((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getEntitySet()
					.getEntityType();
			ContextURL contextUrl = ContextURL.with().type(targetEntityType).build();
			// Passing the parsed $select and $expand keeps the serialized payload in line with the
			// query.
			final EntityCollectionSerializerOptions opts = EntityCollectionSerializerOptions.with()
					.contextURL(contextUrl).select(uriInfo.getSelectOption()).expand(uriInfo.getExpandOption()).build();
			serializerResult = serializer.entityCollection(edm, targetEntityType, ec, opts);
			return serializerResult.getContent();
		} catch (Exception e) {
			logger.error("Error whild getting JSON reponse", e);
			return null;
		}
	}
}
