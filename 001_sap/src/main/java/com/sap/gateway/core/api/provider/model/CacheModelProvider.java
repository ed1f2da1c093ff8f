/*
 * Serves OData EDM metadata for one service, reading from a shared metadata cache where possible
 * and otherwise from a wrapped model provider. The constructor derives the locale, the service id
 * and whether element data may be cached. It also seeds a last-modified timestamp into the cache.
 * Seven lookup methods pass a reflective EdmProvider method to getEntry, which keeps one map per
 * element kind under a single cache key. getSchemas first calls checkCache, which drops all
 * per-kind entries when the provider's timestamp has changed. A static map, shared by every
 * instance, records backend versions per tenant and destination.
 */
package com.sap.gateway.core.api.provider.model;

import com.sap.gateway.core.api.cache.CacheProviderFacade;
import com.sap.gateway.core.api.cache.IMetadataCache;
import com.sap.gateway.core.api.cache.MetadataKey;
import com.sap.gateway.core.api.configuration.ApplicationConfigurationFacade;
import com.sap.gateway.core.api.configuration.IApplicationConfiguration;
import com.sap.gateway.core.api.exception.BaseException;
import com.sap.gateway.core.api.exception.BusinessException;
import com.sap.gateway.core.api.exception.ErrorContext;
import com.sap.gateway.core.api.exception.MetadataException;
import com.sap.gateway.core.api.exception.TechnicalException;
import com.sap.gateway.core.api.locale.LanguageProviderFacade;
import com.sap.gateway.core.api.srvrepo.IServiceInfo;
import com.sap.gateway.core.api.util.VersionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.olingo.odata2.api.edm.FullQualifiedName;
import org.apache.olingo.odata2.api.edm.provider.AliasInfo;
import org.apache.olingo.odata2.api.edm.provider.AnnotationAttribute;
import org.apache.olingo.odata2.api.edm.provider.Association;
import org.apache.olingo.odata2.api.edm.provider.AssociationSet;
import org.apache.olingo.odata2.api.edm.provider.ComplexType;
import org.apache.olingo.odata2.api.edm.provider.EdmProvider;
import org.apache.olingo.odata2.api.edm.provider.EntityContainerInfo;
import org.apache.olingo.odata2.api.edm.provider.EntitySet;
import org.apache.olingo.odata2.api.edm.provider.EntityType;
import org.apache.olingo.odata2.api.edm.provider.FunctionImport;
import org.apache.olingo.odata2.api.edm.provider.Schema;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.api.processor.ODataContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CacheModelProvider is for caching metadata.
 * It wraps an <code>AbstractModelProvider</code> and serves its metadata
 * from the metadata cache where possible.
 * 
 */
public class CacheModelProvider extends EdmProvider {

	/**
	 * These names also serve as cache entry names in createCacheKey; all but GET_SCHEMAS are
	 * looked up reflectively on EdmProvider, so they must match its method names exactly.
	 */
	private static String GET_SCHEMAS = "getSchemas";
	private static String GET_FUNCTION_IMPORT = "getFunctionImport";
	private static String GET_ASSOCIATIONSET = "getAssociationSet";
	private static String GET_ASSOCIATION = "getAssociation";
	private static String GET_ENTITYSET = "getEntitySet";
	private static String GET_ENTITY_CONTAINER_INFO = "getEntityContainerInfo";
	private static String GET_ENTITY_TYPE = "getEntityType";
	private static String GET_COMPLEX_TYPE = "getComplexType";
	/**
	 * The timestamp key is serviceId plus this suffix with no locale part, so one timestamp covers
	 * every language of the service.
	 */
	private static String LAST_MODIFIED = "lastModified";
	/**
	 * Matched against the lower-cased request URI in isSchemaCacheable, so the check ignores case.
	 */
	private static final String SAP_VALUE_LIST = "sap-value-list=none";
	private static final String SAP_DOCUMENTATION = "sap-documentation";
	private  AbstractModelProvider provider;
	private  IMetadataCache mdCache;
	/**
	 * Snapshot of the provider timestamp taken in the constructor; while it is null, every cache
	 * read, cache write and checkCache call returns without touching the cache.
	 */
	private  Date cacheLastModified;
	
	private static final Logger log = LoggerFactory
			.getLogger(CacheModelProvider.class);
	private ODataContext context;
	private String tenantId;
	private String serviceId;
	
	/**
	 * Maps tenant id to destination name to the provider's backend version map; static, so all
	 * instances share it.
	 */
	private static final ConcurrentHashMap<String,HashMap<String,HashMap<String,String>>> backendVersions = new ConcurrentHashMap<String, HashMap<String,HashMap<String,String>>>();

	/**
	 * Used by getSchemas to rebuild the latest-version metadata URL; the value 1 keeps the plain
	 * service root.
	 */
	private final int latestVersion;
	private static final String METADATA = "$metadata";	
	/**
	 * Decides whether element data is cached; set from the service identity in the constructor and
	 * possibly cleared again by isSchemaCacheable, which leaves only timestamp caching.
	 */
	private boolean shouldCache = false;
	/**
	 * Becomes part of every element cache key and is set on rebuilt exceptions; when it is null,
	 * cache keys use English.
	 */
	private Locale locale;	
	/**
	 * Stays null when the facade throws TechnicalException; isSchemaCacheable then skips the
	 * inclusion check.
	 */
	private IApplicationConfiguration appConfig = null;
	


	/**
	 * 
	 * The constructor takes the wrapped <code>AbstractModelProvider</code>,
	 * the service information and the OData context.
	 * 
	 * @param provider
	 *            model provider used for populating the elements.
	 * @param service
	 *            service information.
	 * @param context
	 *            OData context of the request.
	 */
	public CacheModelProvider(AbstractModelProvider provider,
			IServiceInfo service, ODataContext context) throws ODataException {
		this.context = context;
		// The first acceptable language is the default; an empty list leaves locale null.
		List<Locale> locales = context.getAcceptableLanguages();
		if(locales.size()>0) {
			locale = locales.get(0);
		}

		String language = "";
		if (LanguageProviderFacade.getLanguageProvider() != null) {
			language = LanguageProviderFacade.getLanguageProvider().getLanguage(
				context);
		}
		// A non-empty language from the language provider overrides the default, for example "de"
		// yields a Locale whose language is "de".
		if (!"".equals(language) && language != null && (language.length() > 0)) {
			locale = new Locale.Builder().setLanguageTag(language).build();
		}
		this.latestVersion = service.getLatestVersion();
		this.provider = provider;		
		this.tenantId = service.getTenantId();
		try {
			appConfig = ApplicationConfigurationFacade
					.getApplicationConfiguration();
		} catch (TechnicalException e) {
			appConfig = null;
			if(log.isDebugEnabled())
				log.debug("ApplicationConfigurationFacade implementation not found. appConfig is null.");
		}

		// Base of every cache key, for example namespace NS, service SRV, version 1 and
		// destination D give "NS.SRV.1.D".
		serviceId = service.getNamespace() + "." + service.getServiceName()
				+ "." + service.getVersion() + "." + service.getDestinationName();
	
		// The ERROR_LOG_SRV service in namespace IWBEP and any service in namespace
		// RESERVEDFORSAPIGW never cache element data; all other services start with caching on.
		if(service.getNamespace() != null && service.getNamespace().equals("IWBEP") && 
				service.getServiceName() != null && service.getServiceName().equals("ERROR_LOG_SRV")){
			if(log.isDebugEnabled())
			    log.debug("Ignoring caching for Service: ERROR_LOG_SRV");
			shouldCache = false;
		}else if ("RESERVEDFORSAPIGW".equals(service.getNamespace())){
			shouldCache = false;
		}else{
			shouldCache = true;
		}
		
		// Must run after shouldCache is set because it can clear it again; it returns true when
		// only the timestamp may be cached.
		boolean cacheLastModTimestamp = isSchemaCacheable();

		boolean isException = false;
		try {
			mdCache = CacheProviderFacade.getCache().getMetadataCache();
			// When the cache is missing or the tenant is not cacheable, cacheLastModified stays
			// null and this instance never reads or writes the cache.
			if(mdCache != null && mdCache.isCacheable(this.tenantId)) {
				log.debug("Caching per destination enabled Key:"+ this.serviceId);
				
				MetadataKey lastModifiedKey = new MetadataKey(serviceId
						+ "." + LAST_MODIFIED, this.tenantId);
				// A timestamp already in the cache is taken as is; whether it still matches the
				// provider is only checked later, by checkCache in getSchemas.
				cacheLastModified = (Date) mdCache
						.getElement(lastModifiedKey);
				if(log.isDebugEnabled()) {
					log.debug("Metadata last modified time for key: " + serviceId
						+ " is : " + cacheLastModified);
				}
				//No time stamp cached yet.
				if(cacheLastModified == null) {
					// Fetch the schemas and add it to cache.
					if(shouldCache) {
						List<Schema> schemas = this.provider.getSchemas();
						saveMetadataValueToCache(GET_SCHEMAS, schemas);
						// Storing the timestamp in both the cache and the field is what turns on
						// cache reads and writes for this instance.
						Date providerLastModified = this.provider.getLastModified();
						if(log.isDebugEnabled()) {
							log.debug("MDCache: Add last modified metadata key " + lastModifiedKey.toString());
						}
						mdCache.putElement(lastModifiedKey,
							providerLastModified);
						cacheLastModified = providerLastModified;
					} else if(cacheLastModTimestamp) {
						Date providerLastModified = this.provider.getLastModified();
						if(log.isDebugEnabled()) {
							log.debug("MDCache: Add last modified metadata key " + lastModifiedKey.toString());
						}
						mdCache.putElement(lastModifiedKey,
							providerLastModified);
						cacheLastModified = providerLastModified;
					}
				}
			}
			// Runs whether or not the cache is usable, as long as getting the cache did not throw.
			setBackendVersions(service,this.provider);
		} catch(TechnicalException e) {
			log.error(e.getMessage(), e);
			// A TechnicalException drops the cache for this instance, and the timestamp is then
			// read straight from the provider; a provider failure there is rethrown with the
			// locale applied.
			mdCache = null;
			isException = true;			
		}
		if(isException)
			try {
				cacheLastModified = this.provider.getLastModified();
			} catch(ODataException e) {
				throw generateException(e);
			}
		
	}
	

	/**
	 * Returns true, and clears shouldCache, when the app configuration lists the tenant and
	 * service as an inclusion or the request URI contains sap-value-list=none or
	 * sap-documentation; any exception returns false and leaves shouldCache as it was.
	 */
	private boolean isSchemaCacheable() {
		
		try {
			URI reqUriInfo = context.getPathInfo().getRequestUri();
			// A null request URI becomes an empty string, which matches neither marker.
			String reqUri = "";
			if(reqUriInfo != null) {
				reqUri = reqUriInfo.toString().toLowerCase();
			}
			if ((appConfig != null && appConfig.containsInclusions(this.tenantId,
					this.serviceId))
					|| reqUri.contains(SAP_VALUE_LIST)
					|| reqUri.contains(SAP_DOCUMENTATION)) {
				if(log.isDebugEnabled())
				log.debug("MDCache: Metadata request for mashup service or, with sap-valuelist=none or sap-documentation in the request. Cache only timestamp");
				shouldCache = false;
				return true;
			} else {
				return false;
			}
			
		} catch (Exception e) {			
			log.error(e.getMessage());
			return false;
		}

	}


	/**
	 * Nothing is recorded when the tenant id or provider is null. A later call for the same
	 * destination replaces the earlier version map. The tenant's map is copied, changed and put
	 * back under a lock, so concurrent calls lose no entry and readers never see a map change.
	 */
	private void setBackendVersions(IServiceInfo service,AbstractModelProvider provider) throws ODataException {
		
		HashMap<String,HashMap<String,String>> backendVersion ;
		// The provider is called outside the lock, so the lock is never held during that call; a
		// null version map from the provider is stored as is.
		HashMap<String,String> providerVersion = this.tenantId != null && provider != null ? provider.getBackendVersion() : null;
		
		synchronized (backendVersions) {
			if(this.tenantId != null && (backendVersions.get(this.tenantId) != null) ) {
				backendVersion = new HashMap<String,HashMap<String,String>>(backendVersions.get(this.tenantId));
			}else {
				backendVersion = new HashMap<String,HashMap<String,String>>();
			}
			if(this.tenantId != null && provider != null) {
				backendVersion.put(service.getDestinationName(), providerVersion);
				backendVersions.put(this.tenantId,backendVersion);
			}
		}
	}


	/**
	 * Returns EntityContainerInfo based upon the given name.
	 */
	@Override
	public EntityContainerInfo getEntityContainerInfo(String name)
			throws ODataException {		
		Method method = null;
		String key = name;
		try {
			// The method is resolved on EdmProvider with exact parameter types and invoked on the
			// wrapped provider, so the provider's override answers it.
			method = EdmProvider.class.getDeclaredMethod(
					GET_ENTITY_CONTAINER_INFO, String.class);
			return (EntityContainerInfo) getEntry(GET_ENTITY_CONTAINER_INFO,
					key, method, name);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				return provider.getEntityContainerInfo(name);
			} catch (ODataException e1) {
				throw generateException(e1);
			}
		}
	}

	/**
	 * Returns EntityType based upon the given edmFQName and returns null if no
	 * EntityType could be found.
	 */
	@Override
	public EntityType getEntityType(FullQualifiedName edmFQName)
			throws ODataException {
		// FullQualifiedName prints as namespace.name, so a type Customer in namespace NS is stored
		// under "NS.Customer" in the getEntityType map.
		String key = edmFQName.toString();
		Method method = null;
		try {
			method = EdmProvider.class.getDeclaredMethod(GET_ENTITY_TYPE,
					FullQualifiedName.class);
			return (EntityType) getEntry(GET_ENTITY_TYPE, key, method,
					edmFQName);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				return provider.getEntityType(edmFQName);
			} catch (ODataException e1) {
				throw generateException(e1);
			}
		}
	}

	/**
	 * Returns ComplexType based upon the given edmFQName and returns null if no
	 * ComplexType could be found.
	 */
	@Override
	public ComplexType getComplexType(FullQualifiedName edmFQName)
			throws ODataException {
		String key = edmFQName.toString();
		Method method = null;
		try {
			method = EdmProvider.class.getDeclaredMethod(GET_COMPLEX_TYPE,
					FullQualifiedName.class);
			return (ComplexType) getEntry(GET_COMPLEX_TYPE, key, method,
					edmFQName);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				return provider.getComplexType(edmFQName);
			} catch (ODataException e1) {
				throw generateException(e1);
			}
		}
	}

	/**
	 * Returns Association based upon the given edmFQName and returns null if no
	 * Association could be found.
	 */
	@Override
	public Association getAssociation(FullQualifiedName edmFQName)
			throws ODataException {
		String key = edmFQName.toString();
		Method method = null;
		try {
			method = EdmProvider.class.getDeclaredMethod(GET_ASSOCIATION,
					FullQualifiedName.class);
			return (Association) getEntry(GET_ASSOCIATION, key, method,
					edmFQName);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				return provider.getAssociation(edmFQName);
			} catch (ODataException e1) {
				throw generateException(e1);
			}
		}
	}

	/**
	 * Returns EntitySet based upon the given parameters and returns null if no
	 * EntitySet could be found.
	 * 
	 */
	@Override
	public EntitySet getEntitySet(String entityContainer, String name)
			throws ODataException {
		// Container C and name Orders give key "C.Orders"; entity sets and function imports use
		// separate per-kind maps, so equal keys do not collide.
		String key = entityContainer + "." + name;
		Method method = null;
		try {
			method = EdmProvider.class.getDeclaredMethod(GET_ENTITYSET,
					String.class, String.class);
			return (EntitySet) getEntry(GET_ENTITYSET, key, method,
					entityContainer, name);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				return provider.getEntitySet(entityContainer,name);
			} catch (ODataException e1) {
				throw generateException(e1);
			}
		}

	}

	/**
	 * Returns AssociationSet based upon given parameters and returns null if no
	 * AssociationSet could be found.
	 * 
	 */
	@Override
	public AssociationSet getAssociationSet(String entityContainer,
			FullQualifiedName association, String sourceEntitySetName,
			String sourceEntitySetRole) throws ODataException {
		// Four parts joined with dots, for example "C.NS.Assoc.Orders.Role"; a null part appears
		// as "null" in the key.
		String key = entityContainer + "." + association.toString() + "."
				+ sourceEntitySetName + "." +  sourceEntitySetRole;
		Method method = null;
		try {
			method = EdmProvider.class.getDeclaredMethod(GET_ASSOCIATIONSET,
					String.class, FullQualifiedName.class, String.class,
					String.class);
			return (AssociationSet) getEntry(GET_ASSOCIATIONSET, key, method,
					entityContainer, association, sourceEntitySetName,
					sourceEntitySetRole);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				return provider.getAssociationSet(entityContainer, association,
					sourceEntitySetName, sourceEntitySetRole);
			} catch (ODataException e1) {
				throw generateException(e1);
			}
		}
	}

	/**
	 * Returns FunctionImport based upon given parameters and returns null if no
	 * FunctionImport could be found.
	 * 
	 */
	@Override
	public FunctionImport getFunctionImport(String entityContainer, String name)
			throws ODataException {
		String key = entityContainer + "." + name;
		Method method = null;
		try {
			method = EdmProvider.class.getDeclaredMethod(GET_FUNCTION_IMPORT,
					String.class, String.class);
			return (FunctionImport) getEntry(GET_FUNCTION_IMPORT, key, method,
					entityContainer, name);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				return provider.getFunctionImport(entityContainer, name);
			} catch (ODataException e1) {
				throw generateException(e1);
			}
		}
	}

	/**
	 * Returns list of schema.
	 * 
	 */
	@Override
	public List<Schema> getSchemas() throws ODataException {

		// The staleness check runs before the read, so entries from an older provider timestamp
		// are removed first.
		checkCache();
		try {
			List<Schema> schemas = (List<Schema>) getMetadataValueFromCache(GET_SCHEMAS);
			if (schemas == null) {
				if(mdCache != null && mdCache.isCacheable(this.tenantId) && log.isDebugEnabled())
				log.debug("getSchemas: Metadata Cache is Active and it does not have entry for: "+ GET_SCHEMAS + " for tenant: "+ this.tenantId);
				if(log.isDebugEnabled())
					log.debug("getSchemas: Fetching data from backend");
				schemas = this.provider.getSchemas();
				saveMetadataValueToCache(GET_SCHEMAS, schemas);
			}else{
				// A cached schema list carries URLs from the request that stored it, so the
				// annotation URLs are rewritten here for this request's service root.
				if (schemas.get(0).getAnnotationElements() != null){
					String baseURL = context.getPathInfo().getServiceRoot().toASCIIString();
					String modifiedSelfUrl = baseURL + METADATA;
					String modifiedLatestVersionUrl = "";
					if(this.latestVersion == 1) {
						modifiedLatestVersionUrl = baseURL;
					}else {
						// For any version other than 1, VersionUtils puts the version into the
						// root, and "$metadata" is then appended to form the latest-version URL.
						modifiedLatestVersionUrl = VersionUtils.putVersionIntoURL(baseURL, this.latestVersion);
					}
					modifiedLatestVersionUrl += METADATA;
					// Assumes a fixed layout: the second attribute of the first annotation element
					// is the self URL, and that of the second element is the latest-version URL;
					// any other layout throws and falls back to the provider below.
					AnnotationAttribute selfUrl = schemas.get(0).getAnnotationElements().get(0).getAttributes().get(1);
					selfUrl.setText(modifiedSelfUrl);
					AnnotationAttribute latestVersionURL = schemas.get(0).getAnnotationElements().get(1).getAttributes().get(1);
					latestVersionURL.setText(modifiedLatestVersionUrl);
				}
			}
			return schemas;
		} catch (Exception e) {
			// Any failure, cache errors included, falls back to a direct provider call, whose
			// ODataException is rethrown with the locale applied.
			log.error(e.getMessage(), e);
			if(log.isDebugEnabled())
			log.debug("Exception caught. Fetching data from backend");
			try {
				return this.provider.getSchemas();
			} catch (ODataException e1) {
				throw generateException(e1);
			}
		}
	}

	/**
	 * One cache entry per element kind holds a map from key to element; on a miss the provider is
	 * invoked, the result is added and the whole map is saved back. A null result is put as null,
	 * so the same key misses and calls the provider again next time. With caching off, every call
	 * reaches the provider.
	 */
	private Object getEntry(String cacheName, String key, Method method,
			Object... args) throws ODataException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		
		try {
			Object entry = null;
			Map<String, Object> entryList = (Map<String, Object>) getMetadataValueFromCache(cacheName);
			if (entryList != null) {
				entry = entryList.get(key);
				if (entry == null) {
					if(log.isDebugEnabled())
						log.debug("getEntry(): Cache entry is empty. Fetching data from backend");
					// If entry is not present get the data from backend. 
					entry = method.invoke(provider,args );
					if(log.isDebugEnabled())
					log.debug("Received entry key " + key + " for Cache: " + cacheName);
					entryList.put(key, entry);
					// Save the cache now.
					saveMetadataValueToCache(cacheName, entryList);
				}
			} else {
				if(log.isDebugEnabled())
					log.debug("getEntry(): Fetching data from backend");
				entry = method.invoke(provider,args );
				Map<String, Object> cacheEntries = new HashMap<String, Object>();
				if(log.isDebugEnabled())
				log.debug("Received entry key " + key + " for Cache: " + cacheName);
				cacheEntries.put(key, entry);
				saveMetadataValueToCache(cacheName, cacheEntries);
			}
			return entry;
		} catch(ODataException e) {
			throw generateException(e);
		}
	}
	/**
	 * Key example: serviceId "NS.SRV.1.D", locale de and name getEntityType give
	 * "NS.SRV.1.D.de.getEntityType", with ".multiOrigin" appended when the GWaaSMultiOrigin
	 * context parameter is true.
	 */
	private MetadataKey createCacheKey(String name) throws ODataException {
		Object isMultiOrigin = context.getParameter("GWaaSMultiOrigin");
		String multiOrigin = "";
		if(isMultiOrigin != null && (Boolean)isMultiOrigin){
			multiOrigin = ".multiOrigin";
		}
		if (locale != null) {
			return new MetadataKey(serviceId + "." + locale.getLanguage() + "."
					+ name + multiOrigin, this.tenantId);
		}else {
			return new MetadataKey(serviceId + "." + Locale.ENGLISH.getLanguage() + "."
					+ name + multiOrigin , this.tenantId);
		}
	}
	
	/**
	 * Returns null, which callers treat as a miss, when the timestamp is unset, shouldCache is
	 * false, the tenant is not cacheable or the lookup throws.
	 */
	private Object getMetadataValueFromCache(String name) throws ODataException{
		
		if (this.cacheLastModified != null
				&& shouldCache) {
			if (mdCache != null && !mdCache.isCacheable(this.tenantId)) {
				
				return null;
			}
           try {
				MetadataKey cacheKey = createCacheKey(name);
				if(log.isDebugEnabled())
					log.debug("MDCache: Get from cache. Key: " + cacheKey);
				
				return mdCache.getElement(cacheKey);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Uses the same gates as the read; errors are logged and swallowed, so a failed cache write
	 * never fails the request.
	 */
	private void saveMetadataValueToCache(String name, Object value) {
		if (this.cacheLastModified != null
				&& shouldCache) {
			if (mdCache != null && !mdCache.isCacheable(this.tenantId)) {
				
				return;
			}
			try {
				MetadataKey cacheKey = createCacheKey(name);
				if(log.isDebugEnabled())
					log.debug("MDCache: Updating Metadata Cache. Key: "
						+ cacheKey.toString());
				mdCache.putElement(cacheKey, value);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Compares the timestamp snapshot with the provider's current timestamp; on a mismatch it
	 * removes the per-kind entries and stores the new timestamp.
	 */
	private void checkCache() throws ODataException {
		
		try {
			if (this.cacheLastModified == null || !shouldCache) {
				return;
			}
			
			if (this.mdCache != null && !this.mdCache.isCacheable(this.tenantId)) {
			
				return;
			}
			Date providerLastModified = this.provider.getLastModified();
			// A null provider timestamp leaves the cache as it is.
			if (providerLastModified == null) {
				if(log.isDebugEnabled())
					log.debug("Cache is disabled due to null return of cache last modified.");
				return;
			}
			MetadataKey lastModifiedKey = new MetadataKey(this.serviceId
					+ "." + LAST_MODIFIED, this.tenantId);
			// Entries are removed before the new timestamp is stored; removal only covers keys
			// built for this instance's locale and multi-origin flag.
			if (!this.cacheLastModified.equals(providerLastModified)) {
				cleanModelCache();
				this.mdCache.putElement(lastModifiedKey, providerLastModified);
			}
		} catch (ODataException e) {
			log.error(e.getMessage(), e);
			throw generateException(e);
		}
	}

	/**
	 * Lists all eight cache names used by getEntry and getSchemas; any new element kind must be
	 * added here too, or it is never removed when the timestamp changes.
	 */
	private void cleanModelCache() throws ODataException {
		
		if(log.isDebugEnabled())
			log.debug("GWaaSCache: Last modified timestamp did not match. Clean cache.");
		List<String> cacheNames = new ArrayList<String>();
		cacheNames.add(GET_SCHEMAS);
		cacheNames.add(GET_FUNCTION_IMPORT);
		cacheNames.add(GET_ASSOCIATIONSET);
		cacheNames.add(GET_ASSOCIATION);
		cacheNames.add(GET_ENTITYSET);
		cacheNames.add(GET_ENTITY_CONTAINER_INFO);
		cacheNames.add(GET_ENTITY_TYPE);
		cacheNames.add(GET_COMPLEX_TYPE);

		for (String key : cacheNames) {
			if(log.isDebugEnabled())
				log.debug("GWaaSCache: Remove metadata cache key " + key);
			this.mdCache.removeElement(createCacheKey(key));
		}
	}


	/**
	 * Unlike getSchemas, no checkCache call happens here, and cached schemas are read without the
	 * staleness check.
	 */
	@Override
	public List<AliasInfo> getAliasInfos() throws ODataException {
		try {
			List<AliasInfo> aliasInfos = new ArrayList<AliasInfo>();
			List<Schema> schemas = (List<Schema>) getMetadataValueFromCache(GET_SCHEMAS);
			if (schemas == null) {
				if(log.isDebugEnabled())
					log.debug("getAliasInfos(): Fetching from backend and updating cache with new schemas");
				schemas = this.provider.getSchemas();
				saveMetadataValueToCache(GET_SCHEMAS, schemas);
			}
			for (Schema schema : schemas) {
				// Only schemas with an alias produce an entry, for example alias A with namespace
				// NS; an empty list is returned when none has one.
				if (schema.getAlias()!=null) {
					aliasInfos.add(new AliasInfo().
							setAlias(schema.getAlias()).setNamespace(schema.getNamespace()));
				}				
			}
			return aliasInfos;
		} catch(ODataException e) {
			throw generateException(e);
		}
	}

	
	/**
	 * Rebuilds the exception with the current locale set on its error context.
	 */
	
	private ODataException generateException(ODataException e) {
		if (e instanceof BusinessException) {
			ErrorContext errorContext = ((BusinessException) e).getBepErrorInfo();
			// A null error context returns the original exception unchanged; otherwise the locale
			// is set on the original's context object before it is wrapped.
			if (errorContext != null) {
				errorContext.setLocale(locale);
				return new BusinessException(errorContext);
			}
		} else if (e instanceof TechnicalException) {
			ErrorContext errorContext = ((TechnicalException) e).getBepErrorInfo();
			if (errorContext != null) {
				errorContext.setLocale(locale);
				return new TechnicalException(errorContext);
			}
		} else if (e instanceof MetadataException) {
			ErrorContext errorContext = ((MetadataException) e).getBepErrorInfo();
			if (errorContext != null) {
				errorContext.setLocale(locale);
				return new MetadataException(errorContext);
			}
		} else if (e instanceof BaseException) {
			ErrorContext errorContext = ((BaseException) e).getBepErrorInfo();
			if (errorContext != null) {
				errorContext.setLocale(locale);
				return new BaseException(errorContext);
			}
		}
		return e;
	}

	/**
	 * Returns the live static map rather than a copy; tenant maps are replaced, never changed in
	 * place, so a map a caller has obtained does not change afterwards.
	 */
	public static Map<String, HashMap<String, HashMap<String, String>>> getBackendVersions() {
		return backendVersions;
	}
	
	/**
	 * The same wrapped provider answers every cache miss and every fallback.
	 */
	public AbstractModelProvider getModelProvider() {
		return provider;
	}
}
