/*
 * Builds and caches one RuntimeProvider per published CDS context. On first use it asks the
 * database, through the provider created by setMPC, for the published contexts. For each one it
 * creates a fresh model provider from the same class, sets its namespace and context, attaches the
 * extension registry for its service name, and wraps it in a DefaultRuntimeProvider keyed by that
 * name. getRuntimeProvider and getEndPoints both build the map lazily and then read it;
 * cleanProviders drops it so the next call rebuilds it. setMPC and setDPC must run before the
 * first lookup.
 */
package com.sap.gateway.v4.rt.cds.util;

import com.sap.gateway.v4.rt.api.ExtensionConfig;
import com.sap.gateway.v4.rt.api.RuntimeProvider;
import com.sap.gateway.v4.rt.api.RuntimeProviderFactory;
import com.sap.gateway.v4.rt.api.extensions.ExtensionHolder;
import com.sap.gateway.v4.rt.api.extensions.ExtensionRegistry;
import com.sap.gateway.v4.rt.cds.edm.CDSEdmProvider;
import com.sap.gateway.v4.rt.cds.exception.CDSMetadataException;
import com.sap.gateway.v4.rt.core.DefaultRuntimeProvider;
import com.sap.gateway.v4.rt.core.extensions.ExtensionConfigFactory;
import com.sap.gateway.v4.rt.core.extensions.ExtensionRegistryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.olingo.commons.api.ex.ODataException;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDSRuntimeProviderFactory extends RuntimeProviderFactory {

	/**
	 * Null means not built yet; an empty map means built with nothing exposed.
	 */
	HashMap<String, RuntimeProvider> providers = null;
	CDSEdmProvider providedProvider;
	ExtensionConfig extensionConfig;
	Class<?> modelProviderClass;
	String MPC, DPC;
	static final Logger logger = LoggerFactory.getLogger(CDSRuntimeProviderFactory.class);
	/**
	 * Static, so it is shared by every factory instance in the class loader.
	 */
	private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

	public RuntimeProvider getRuntimeProvider(String url) throws ODataException {
		String nsCtx = null;
		if (url != null) {
			// "/ns._.ctx/Orders" splits to "", "ns._.ctx" and "Orders", so the key is "ns._.ctx";
			// a url with no "/" makes index 1 throw.
			nsCtx = url.split("/")[1];
		}
		// This unsynchronized check is only a shortcut; initialize() repeats it under the lock so
		// the map is built once.
		if (providers == null) {
			try {
				initialize();
			} catch (SQLException e) {
				// On a database error the map stays null, so this call returns null and the next
				// call tries again.
				logger.error("Error while initializing RuntimeProvider", e);
			}
		}

		// Read once, as cleanProviders() may set the field to null meanwhile.
		HashMap<String, RuntimeProvider> providers = this.providers;
		if (providers != null && providers.size() == 0) {
			logger.debug("No Runtime Providers present");
		}
		// A null url leaves nsCtx null, which matches no key because every key is derived from a
		// context name.
		return providers != null ? providers.get(nsCtx) : null;

	}

	private synchronized void initialize() throws SQLException, ODataException {
		if (providers != null) {
			return;
		}
		HashMap<String, RuntimeProvider> providersLocal = new HashMap<>();

		List<String> contexts = getContexts();

		for (String nsCtx : contexts) {
			try {
				if (hasSubContext(nsCtx)) {
					String error = "The context " + nsCtx + " has a subcontext hence no context will be exposed.";
					// An empty map is stored before throwing, so later calls skip initialize() and
					// expose nothing until cleanProviders() runs.
					providers = new HashMap<>();
					CDSMetadataException metadataException = new CDSMetadataException(
							CDSMetadataException.MessageKeys.SUBCONTEXT_EXIST_ERROR, error,
							HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, nsCtx);
					logger.error(metadataException.getMessage());
					throw metadataException;
				}
				// A new instance per context, because each one keeps its own namespace and
				// context.
				final CDSEdmProvider currentCdsEdmProvider = (CDSEdmProvider) modelProviderClass.newInstance();
				// "ns::ctx" gives namespace "ns" and context "ctx"; a name without "::" gets an
				// empty namespace and the whole name as context.
				String[] nsCtxSplit = nsCtx.split("::");

				if (nsCtxSplit.length > 1) {
					currentCdsEdmProvider.setNameSpaceAndContext(nsCtxSplit[0], nsCtxSplit[1]);
				} else {
					currentCdsEdmProvider.setNameSpaceAndContext("", nsCtx);
				}
				// "ns::ctx" becomes the service name "ns._.ctx", which is the lookup key.
				String serviceName = nsCtx.replace("::", "._.");
				final ExtensionRegistry extensionRegistry = createExtensionRegistry(serviceName);
				List<ExtensionHolder> extensionHolders = extensionRegistry.getMetadataExtension();
				currentCdsEdmProvider.setExtension(extensionHolders);

				providersLocal.put(serviceName, new DefaultRuntimeProvider(currentCdsEdmProvider, DPC, extensionRegistry));

			} catch (InstantiationException | IllegalAccessException e) {
				logger.error("Error while initializing model provider class " + modelProviderClass.getName(), e);
			}
		}
		// The field is assigned only once the loop has filled the local map.
		providers = providersLocal;
	}

	private List<String> getContexts() throws SQLException {
		Connection conn = providedProvider.getConnection();
		String schema = providedProvider.getContainerName();
		ArrayList<String> contexts = new ArrayList<String>();
		ResultSet resultSet = null;
		// Contexts are artifacts in the container schema whose OData.publish annotation value
		// contains "true"; only rows with an empty ELEMENT_NAME are taken. The connection obtained
		// from providedProvider is closed with its statement.
		try (conn; PreparedStatement stmt = conn.prepareStatement(
				"SELECT * FROM CDS_ANNOTATION_VALUES where ANNOTATION_NAME LIKE 'sap.cds::OData.publish' AND VALUE LIKE '%true%' AND SCHEMA_NAME = ?")) {
			stmt.setString(1, schema);
			resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				if (resultSet.getString("ELEMENT_NAME").isEmpty()) {
					contexts.add(resultSet.getString("ARTIFACT_NAME"));
				}

			}
		}
		return contexts;
	}

	ExtensionRegistry createExtensionRegistry(String serviceName) {

		// A default configuration is created on first need unless a setter supplied one.
		if (extensionConfig == null) {
			extensionConfig = ExtensionConfigFactory.createExtensionConfig();
		}
		final ExtensionRegistry extensionRegistry = ExtensionRegistryImpl.getInstance(serviceName,
				extensionConfig.isStrictServiceNameResolution());
		// The registry per name is cached for good, so it is filled only the first time.
		if (REGISTERED.add(serviceName)) {
			extensionRegistry.registerExtensions(this.extensionConfig.getExtensionClasses());
		}
		return extensionRegistry;
	}

	/**
	 * The instance made here serves only the database queries; per-context providers are new
	 * instances of the same class. On failure the fields keep their previous values.
	 */
	public void setMPC(String MPC) {

		try {
			modelProviderClass = Class.forName(MPC);
			providedProvider = (CDSEdmProvider) modelProviderClass.newInstance();
			this.MPC = MPC;
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			logger.error("Error while initializing model provider class " + MPC, e);
		}
	}

	public void setDPC(String DPC) {
		this.DPC = DPC;

	}

	public int getSplit() {
		return 1;
	}

	public void setExtensionConfig(String extensionConfigClass) {
		extensionConfig = ExtensionConfigFactory.createExtensionConfig(extensionConfigClass);
	}

	public void setExtensionConfig(ExtensionConfig extensionConfig) {
		this.extensionConfig = extensionConfig;
	}

	/**
	 * The next getRuntimeProvider() or getEndPoints() call rebuilds the map from the database.
	 */
	public void cleanProviders() {
		providers = null;
	}

	public boolean hasSubContext(String nsCtx) throws SQLException {
		Connection conn = providedProvider.getConnection();
		String schema = providedProvider.getContainerName();
		// The connection, the statement and its result set are closed on every return.
		try (conn; PreparedStatement pstmt = conn.prepareStatement(
				"SELECT COUNT(*) FROM CDS_ARTIFACT_DEFINITION(?,?) WHERE ARTIFACT_KIND ='CONTEXT'")) {
			pstmt.setString(1, schema);
			pstmt.setString(2, nsCtx);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				// A count above one gives true; a count of one or zero, or no row at all, gives
				// false.
				return rs.getInt(1) > 1 ? true : false;
			}
		}
		return false;
	}

	public Set<String> getEndPoints() throws ODataException {

		if (providers == null) {
			try {
				initialize();
			} catch (SQLException e) {
				logger.error("Error while initializing RuntimeProvider", e);
			}
		}

		HashMap<String, RuntimeProvider> providers = this.providers;
		if (providers != null) {
			if (providers.size() == 0) {
				logger.debug("No Runtime Providers present");
			}
			// The key set is a view of the current map, such as "ns._.ctx", not a copy.
			return providers.keySet();
		}

		return null;
	}

}
