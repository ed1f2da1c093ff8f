/*
 * Reads the context parameters once when the web application starts: each service line becomes a
 * ServiceInfo in a shared map plus model and data provider factories in ProviderFactory. The
 * facades then get a repository and a tenant provider that read that map and the tenant parameter.
 * The metadata cache is created and activated for the tenant before it is published, and
 * contextDestroyed removes it again. The map is also read by each ServiceInfo to find its latest
 * version.
 */
package com.sap.gateway.core.odata4sap;

import com.sap.gateway.core.api.cache.CacheProviderFacade;
import com.sap.gateway.core.api.provider.delegate.ProviderFactory;
import com.sap.gateway.core.api.srvrepo.IServiceInfo;
import com.sap.gateway.core.api.srvrepo.ServiceRepositoryProviderFacade;
import com.sap.gateway.core.api.tenant.TenantProviderFacade;
import com.sap.gateway.core.api.virusscan.IVirusScanProvider;
import com.sap.gateway.core.api.virusscan.VirusScanProviderFacade;
import com.sap.gateway.core.cache.MetadataCacheImpl;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the runtime going inside Olingo V2's servlet (whose service factory is {@link ServiceFactory}): registers
 * the services that the context parameter "Services" names, one a line "NAMESPACE/NAME/VERSION MPC [DPC]" (the
 * model provider class extends AbstractModelProvider, the data provider class BaseDataProvider; without one,
 * a BaseDataProvider routes to the services the model includes), and binds the service repository, the provider
 * factory, the tenant of the context parameter "Tenant", the metadata cache and, if the context parameter
 * "VirusScanProvider" names one, the virus scanner.
 */
public class ServiceInitializer implements ServletContextListener {
	private static final Logger logger = LoggerFactory.getLogger(ServiceInitializer.class);
	/**
	 * Keyed by the first word of a service line as written, e.g. "ZNS/SALES_SRV/2".
	 */
	private final Map<String, IServiceInfo> services = new ConcurrentHashMap<String, IServiceInfo>();
	private MetadataCacheImpl metadataCache;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ServletContext sCtx = sce.getServletContext();
		String tenant = sCtx.getInitParameter("Tenant");
		try {
			// After trim, the separator absorbs surrounding whitespace and blank lines, so
			// indentation and empty lines do not yield empty entries. A missing "Services"
			// parameter throws a NullPointerException here, which the catch below logs.
			for (String line : sCtx.getInitParameter("Services").trim().split("\\s*\\n\\s*")) {
				// For "ZNS/SALES_SRV/2 a.Mpc b.Dpc", words holds three entries and name holds ZNS,
				// SALES_SRV and 2. A short line or a non-numeric version throws, which ends the
				// loop, and later lines are not registered.
				String[] words = line.split("\\s+");
				String[] name = words[0].split("/");
				ServiceInfo service = new ServiceInfo(name[0], name[1], Integer.parseInt(name[2]), tenant);
				// The service is in the map before its classes are resolved, so the repository
				// knows it even if loading its model provider class fails.
				services.put(words[0], service);
				// The constructor is resolved once. The registered function builds a new model
				// provider from the service and the request context on every call.
				Constructor<?> mpc = Class.forName(words[1]).getConstructor(IServiceInfo.class, ODataContext.class);
				ProviderFactory.setModelProvider(name[0], name[1], service.version, context -> create(mpc, service, context));
				if (words.length > 2) {
					Constructor<?> dpc = Class.forName(words[2]).getConstructor(IServiceInfo.class);
					// Without a third word no data provider is registered, so ProviderFactory
					// falls back to a BaseDataProvider.
					ProviderFactory.setDataProvider(name[0], name[1], service.version, () -> create(dpc, service));
				}
			}
			// Reached only if every service line was processed; the class needs a public
			// no-argument constructor.
			String virusScanProvider = sCtx.getInitParameter("VirusScanProvider");
			if (virusScanProvider != null) {
				VirusScanProviderFacade.setVirusScanProvider(
						(IVirusScanProvider) Class.forName(virusScanProvider).getConstructor().newInstance());
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Not rethrown, so the repository, tenant and cache below are still bound, with the
			// services registered up to the failure.
			logger.error("Error while registering the services", e);
		}
		// Uses the same "namespace/name/version" key as the map; an unknown service gives null.
		ServiceRepositoryProviderFacade.setServiceRepositoryProvider(
				(namespace, serviceName, version) -> services.get(namespace + "/" + serviceName + "/" + version));
		// Every request gets the single tenant of the context parameter, which is null if it is
		// not set.
		TenantProviderFacade.setTenantProvider(() -> tenant);
		metadataCache = new MetadataCacheImpl();
		metadataCache.activate(tenant);
		CacheProviderFacade.setMetadataCache(metadataCache);
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		metadataCache.removeCache();
	}

	@SuppressWarnings("unchecked")
	private static <T> T create(Constructor<?> constructor, Object... args) {
		try {
			return (T) constructor.newInstance(args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + constructor.getDeclaringClass().getName(), e);
		}
	}

	/**
	 * An inner class, so getLatestVersion can read the services map of the listener.
	 */
	private class ServiceInfo implements IServiceInfo {
		private final String namespace;
		private final String serviceName;
		private final int version;
		private final String tenantId;

		ServiceInfo(String namespace, String serviceName, int version, String tenantId) {
			this.namespace = namespace;
			this.serviceName = serviceName;
			this.version = version;
			this.tenantId = tenantId;
		}

		@Override
		public String getNamespace() {
			return namespace;
		}

		@Override
		public String getServiceName() {
			return serviceName;
		}

		@Override
		public int getVersion() {
			return version;
		}

		@Override
		public int getLatestVersion() {
			// With NS/SRV/1 and NS/SRV/3 registered, both services answer 3; the fallback applies
			// only when no entry matches.
			return services.values().stream().filter(s -> namespace.equals(s.getNamespace())
					&& serviceName.equals(s.getServiceName())).mapToInt(IServiceInfo::getVersion).max().orElse(version);
		}

		@Override
		public String getTenantId() {
			return tenantId;
		}

		@Override
		public String getDestinationName() {
			// Services set up here have no destinations, so this returns null and
			// getDestinationNames returns an empty list.
			return null;
		}

		@Override
		public List<String> getDestinationNames() {
			return Collections.emptyList();
		}
	}
}
