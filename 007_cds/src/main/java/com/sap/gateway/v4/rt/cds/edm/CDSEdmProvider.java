/*
 * Builds an OData CSDL schema for one CDS namespace and context by reading CDS artifacts over a
 * JDBC connection supplied by the subclass. It then answers Olingo's metadata lookups from that
 * single cached schema. The first lookup runs initialize under a lock: it derives the OData
 * namespace and container name, lets EdmUtil load artifacts and complex and scalar types, and has
 * initializeSchema turn them into entity types, complex types, type definitions, annotations,
 * operations and finally the entity container. Most getters trigger initialization and then read
 * schemas.get(0). Names in another namespace are handed to the runtime provider registered under
 * that namespace.
 */
package com.sap.gateway.v4.rt.cds.edm;

import com.sap.gateway.rt.cds.edm.EdmUtil;
import com.sap.gateway.v4.rt.api.AbstractEdmProvider;
import com.sap.gateway.v4.rt.api.RuntimeProvider;
import com.sap.gateway.v4.rt.cds.exception.CDSMetadataException;
import com.sap.gateway.v4.rt.cds.ui.annotations.UIAnnotationsProcessor;
import com.sap.gateway.v4.rt.core.RuntimeProviderFacade;
import com.sap.jds.cds.model.CdsArtifact;
import com.sap.jds.cds.model.CdsArtifactKind;
import com.sap.jds.cds.model.assoc.CdsAssociation;
import com.sap.jds.cds.model.assoc.CdsCardinalityAssociation;
import com.sap.jds.cds.model.assoc.CdsEntityElement;
import com.sap.jds.cds.model.assoc.CdsField;
import com.sap.jds.cds.model.assoc.CdsForeignKeyAssociation;
import com.sap.jds.cds.model.assoc.CdsScalarTypeAssociation;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAction;
import org.apache.olingo.commons.api.edm.provider.CsdlActionImport;
import org.apache.olingo.commons.api.edm.provider.CsdlAnnotations;
import org.apache.olingo.commons.api.edm.provider.CsdlComplexType;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlFunction;
import org.apache.olingo.commons.api.edm.provider.CsdlFunctionImport;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationPropertyBinding;
import org.apache.olingo.commons.api.edm.provider.CsdlOperation;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.edm.provider.CsdlTerm;
import org.apache.olingo.commons.api.edm.provider.CsdlTypeDefinition;
import org.apache.olingo.commons.api.ex.ODataException;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OData CDS Edm Provider
 * 
 * <p>
 * CDS provider objective is to act as an OData Edm provider when Entities are
 * defined in a CDS Model
 */

public abstract class CDSEdmProvider extends AbstractEdmProvider{

	/**
	 * OData form of the namespace, built from cdsNamespace, "._." and cdsContext. For example "ns"
	 * and "ctx" give "ns._.ctx", and an empty CDS namespace gives just "ctx". Set by
	 * setNameSpaceAndContext and recomputed in initialize.
	 */
	private String NAMESPACE;
	/**
	 * CDS namespace and context as passed to setNameSpaceAndContext. Both must be set before
	 * initialize for NAMESPACE and CONTAINER to be derived there.
	 */
	private String cdsNamespace;
	private String cdsContext;

	/**
	 * Name of the entity container: entityContainerPrefix followed by getContainerName(). It is
	 * assigned in initialize.
	 */
	private  String containerName;
	/**
	 * Qualified name of this provider's container. Lookups compare against it with equals, so a
	 * requested name must match it exactly to reach the stored container.
	 */
	private FullQualifiedName CONTAINER;
	
	/**
	 * Names of the artifacts exposed as entity sets, replaced by the set from EdmUtil. Entity
	 * types, annotations and entity sets are all built by iterating it.
	 */
	private HashSet<String> artifacts = new HashSet<String>();
	/**
	 * Connection from getConnection(). It is used only during initialize, which closes it on
	 * success and on a caught failure.
	 */
	private Connection conn ;
	/**
	 * When non-null, initialize and initializeEntityContainer rethrow it instead of building
	 * metadata. getEntitySet and getEntityType assign it when a foreign namespace has no
	 * registered provider.
	 */
	private CDSMetadataException metadataException = null;
	/**
	 * Warnings collected by EdmUtil, written to the log on each getSchemas call.
	 */
	private  List<String> warnings = new ArrayList<String>();
	/**
	 * Separators between namespace and context. The CDS form names the context for EdmUtil, and
	 * the OData form builds NAMESPACE. Both become empty when the CDS namespace is empty.
	 */
	private String cdsNamespaceSplitter = "::";
	private String odataNamespaceSplitter = "._.";
	/**
	 * Read without locking by the getters. Because it is volatile, a thread sees it true only
	 * after the schema was stored, which lets the getters skip the synchronized initialize.
	 */
	private volatile boolean initialized =false;
	/**
	 * Structured types and scalar types from EdmUtil, keyed by local name. getComplexType falls
	 * back to complextypes for types that were not placed in the schema.
	 */
	HashMap<String,CdsArtifact> complextypes = new HashMap<String,CdsArtifact>();
	HashMap<String,CdsEntityElement> scalartypes = new HashMap<String,CdsEntityElement>();
	final static Logger logger = LoggerFactory.getLogger(CDSEdmProvider.class);
	/**
	 * Holds the one schema built by initializeSchema. The getters read index 0 and so depend on a
	 * successful initialization.
	 */
	List<CsdlSchema> schemas = new ArrayList<CsdlSchema>();
	/**
	 * Namespaces of other schemas this one refers to, mapped to an alias. Entries for outside
	 * contexts are added with a null alias, and vocabularies with the alias UIAnnotationsProcessor
	 * returns.
	 */
	private HashMap<String, String> referredSchemaNamespaceAlias = new HashMap<String,String>();
	/**
	 * Vocabulary namespaces from the UI annotations of the exposed artifacts. They are merged into
	 * referredSchemaNamespaceAlias once all artifacts are processed.
	 */
	HashMap<String,String> vocabulariesToBeAliased = new HashMap<String,String>(); 
	/**
	 * Static, so the time of the latest successful initialization is shared by all provider
	 * instances.
	 */
	private static long lastUpdated;
	private static String entityContainerPrefix="EntityContainer_";
	/**
	 * Actions and functions from getOperations(), both bound and unbound. It is filled in
	 * initializeSchema before actions, functions and the container imports are derived from it.
	 */
	List<CsdlOperation> operations = new ArrayList<CsdlOperation>();
	
	/**
	 * Initialize all Edm objects as per CDS objects and store in Edm
	 * provider
	 * 
	 * @throws ODataException
	 */

	private synchronized void initialize() throws ODataException {
		// Second check of the flag inside the lock. Two threads may both see it false; only the
		// first builds the schema, and the other returns here.
		if(initialized)
		{
			return;
		}
		logger.debug("Initializing Edm Provider");
		// An error stored by an earlier cross-namespace lookup blocks initialization for as long
		// as it is set.
		if(this.metadataException!=null)
		{
			logger.error(metadataException.getMessage());
			throw metadataException;
		}
		// A connection is fetched on every attempt, because each attempt closes it whether it
		// succeeds or fails.
		this.conn = getConnection();
		this.containerName = CDSEdmProvider.entityContainerPrefix+getContainerName();
		// NAMESPACE and CONTAINER are recomputed only when namespace, context and container name
		// are all known. Otherwise the values from setNameSpaceAndContext stay.
		if(this.cdsContext!=null && this.cdsNamespace!=null && this.containerName!=null)
		{
			// With an empty namespace both separators are dropped, so "" and "ctx" give "ctx"
			// rather than "._.ctx".
			if(this.cdsNamespace.isEmpty())
			{
				this.cdsNamespaceSplitter="";
				this.odataNamespaceSplitter="";
			}
			this.NAMESPACE = this.cdsNamespace+this.odataNamespaceSplitter+this.cdsContext;
			this.CONTAINER = new FullQualifiedName(NAMESPACE, this.containerName);
		}
		logger.debug("Initializing Edm Provider - " +NAMESPACE);

		
		if(conn!=null)
		{
			try {
				// EdmUtil gets the CDS form of the context name, for example "ns::ctx", and the
				// bare container name without the prefix.
				EdmUtil edmUtil = new EdmUtil (conn, cdsNamespace+this.cdsNamespaceSplitter+cdsContext, getContainerName());
				edmUtil.initialize();
				warnings=edmUtil.getWarnings();
				artifacts=edmUtil.getCDSArtifacts();
				complextypes=edmUtil.getComplexTypes();
				scalartypes=edmUtil.getScalarTypes();
				logger.debug("Fetched the artifacts which need to be exposed");
				//initialize the metadata
				logger.debug("Initializing the metadata");
				// initialized is set only after schema building returns. A failure therefore
				// leaves the provider uninitialized, and the next lookup retries with a new
				// connection.
				initializeSchema(edmUtil.getJDSArtifacts(), edmUtil.getComplexTypes(), edmUtil.getScalarTypes());				
				lastUpdated = System.currentTimeMillis();
				this.initialized=true;

				logger.debug("Successfully initialized metadata for - " +NAMESPACE);
				conn.close();
			}
			catch(CDSMetadataException e)
			{
				try
				{
					if(!conn.isClosed())
					{
						conn.close();
					}
				}
				catch(SQLException se)
				{
					logger.error("Issue while closing connection Object",se);
				}
				// Metadata errors pass through unchanged once the connection is closed.
				throw e;
			} catch (SQLException e) {
				logger.error(e.getMessage(),e);
				// As on a metadata failure, the connection is closed before the error is thrown.
				try
				{
					conn.close();
				}
				catch(SQLException se)
				{
					logger.error("Issue while closing connection Object",se);
				}
				// Database errors are logged and rethrown as a metadata creation failure with
				// status 500, keeping the SQL exception as the cause.
				throw new CDSMetadataException(CDSMetadataException.MessageKeys.METADATA_CREATION_FAILURE, e.getMessage(), HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
				
			}			
		}
		else{
			logger.error("No connection to database");
			// Without a connection nothing can be read, so every initializing lookup fails with
			// this error until getConnection returns one.
			throw new CDSMetadataException(CDSMetadataException.MessageKeys.NO_DB_CONNECTION_METADATA, "No connection to database available to create the metadata", HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);

		}
	}
	/**
	 * Subclasses supply the bare container name; initialize prefixes it with
	 * entityContainerPrefix.
	 */
	public abstract String getContainerName();
	
	/**
	 * Subclasses supply the JDBC connection used to read CDS metadata. A null result makes
	 * initialize throw NO_DB_CONNECTION_METADATA.
	 */
	public abstract Connection getConnection();

	/**
	 * Returns the container that initializeSchema stored in the single schema.
	 */
	public CsdlEntityContainer getEntityContainer() throws ODataException {
		if(!initialized)
			this.initialize();
		return schemas.get(0).getEntityContainer();
	}

	/**
	 * Initialize all EntityContainer With Entity Sets, Function Imports and Action
	 * Imports
	 * 
	 * @param csdlentityTypes
	 * @return
	 * @throws ODataException
	 */

	private CsdlEntityContainer initializeEntityContainer(List<CsdlEntityType> csdlentityTypes) throws ODataException {

		logger.debug("Initializing Entity Container");

		CsdlEntityContainer entityContainer = new CsdlEntityContainer();
		List<CsdlEntitySet> entitySets = new ArrayList<CsdlEntitySet>();
		
		entityContainer.setName(this.containerName);
		// A stored error from a failed cross-namespace lookup aborts container building.
		if(this.metadataException!=null)
		{
			logger.error(metadataException.getMessage());
			throw metadataException;
		}
		// One entity set is created per exposed artifact, including artifacts whose entity type
		// was dropped for lacking a key.
		Iterator<String> iter = artifacts.iterator();
		while(iter.hasNext()) {
			String artifactname= iter.next();
			entitySets.add(initializeEntitySet(CONTAINER,artifactname,csdlentityTypes));
		}
		List<CsdlFunctionImport> functionImports  = new ArrayList<CsdlFunctionImport>();
		List<CsdlActionImport> actionImports = new ArrayList<CsdlActionImport>();
		try {
			for(int i=0;i<operations.size();i++) {
				// Only unbound operations get imports. Each import is produced by
				// getFunctionImport or getActionImport, which search operations again by name.
				if(!operations.get(i).isBound()) {
					if(operations.get(i) instanceof CsdlFunction)
					{
						functionImports.add(this.getFunctionImport(CONTAINER, operations.get(i).getName()));
					}
					if(operations.get(i) instanceof CsdlAction)
					{
						actionImports.add(this.getActionImport(CONTAINER, operations.get(i).getName()));
					}
				}
			}			
			entityContainer.setFunctionImports(functionImports);
			entityContainer.setActionImports(actionImports);
		} catch (Exception e) {
			e.printStackTrace();
		}

		entityContainer.setEntitySets(entitySets);
		logger.debug("Entity Container successfully initialized");

		return entityContainer;
	}


	/**
	 * Initialize all Function Imports for Specific Entity Container
	 * 
	 * @param entityContainer
	 * @param functionImportName
	 * @return
	 * @throws ODataException
	 */

	public CsdlFunctionImport getFunctionImport(
			FullQualifiedName entityContainer, String functionImportName)
					throws ODataException {
		// Only this provider's container is answered. The import takes the first unbound function
		// with exactly this name and points to the function of the same name in NAMESPACE, so
		// "GetTotals" refers to "ns._.ctx.GetTotals". It reads operations without triggering
		// initialization, so it returns null before initialize has run.
		if(entityContainer.equals(CONTAINER))
		{
			for(int i=0;i<operations.size();i++) {
				if(operations.get(i) instanceof CsdlFunction && operations.get(i).getName().compareTo(functionImportName) == 0 && ! operations.get(i).isBound() ) 
					return new CsdlFunctionImport()
							.setName(functionImportName)
							.setFunction(new FullQualifiedName(NAMESPACE, functionImportName))
							.setIncludeInServiceDocument(true);
			}
		}
		return null;
	}

	/**
	 * Initialize all Action Imports for Specific Entity Container
	 * 
	 * @param entityContainer
	 * @param actionImportName
	 * @return
	 * @throws ODataException
	 */

	public CsdlActionImport getActionImport(FullQualifiedName entityContainer,
			String actionImportName) throws ODataException {
		// Mirrors getFunctionImport for unbound actions: same container check and exact name
		// match, with the action taken from NAMESPACE. It returns null for another container or an
		// unknown name.
		if(entityContainer.equals(CONTAINER))
		{
			for(int i=0;i<operations.size();i++) {
				if(operations.get(i) instanceof CsdlAction && operations.get(i).getName().compareTo(actionImportName) == 0 && ! operations.get(i).isBound() ) 
					return new CsdlActionImport()
							.setName(actionImportName)
							.setAction(new FullQualifiedName(NAMESPACE,
									actionImportName));
			}
		}
		return null;
	}

	/**
	 * Initialize Entity Container Info
	 * 
	 * @param entityContainerName
	 * @return
	 * @throws ODataException
	 */

	@Override
	public CsdlEntityContainerInfo getEntityContainerInfo(
			FullQualifiedName entityContainerName) throws ODataException {
		if(!initialized)
			this.initialize();
		// A null name, or a name in this namespace compared case-insensitively, both map to this
		// provider's container. That container is given as extending itself.
		if (entityContainerName == null) {

			CsdlEntityContainerInfo entityContainerInfo = new CsdlEntityContainerInfo();
			entityContainerInfo.setContainerName(CONTAINER);
			entityContainerInfo.setExtendsContainer(CONTAINER);
			return entityContainerInfo;
		}
		else if(entityContainerName.getNamespace().compareToIgnoreCase(NAMESPACE)==0)
		{
			CsdlEntityContainerInfo entityContainerInfo = new CsdlEntityContainerInfo();
			entityContainerInfo.setContainerName(CONTAINER);
			entityContainerInfo.setExtendsContainer(CONTAINER);
			return entityContainerInfo;
		}
		else if(entityContainerName.getNamespace().compareToIgnoreCase(NAMESPACE)!=0)
		{
			// Other namespaces go to the provider registered under "/" plus that namespace, such
			// as "/other._.ctx". Without one, the result is null.
			RuntimeProvider provider = new RuntimeProviderFacade().getRuntimeProvider("/"+entityContainerName.getNamespace(), null);
			return provider==null?null:provider.getEdmProvider().getEntityContainerInfo(entityContainerName);
		}
		return null;
	}

	/**
	 * Initialize all Entity Sets for Specific Entity Container
	 * 
	 * @param entityContainer
	 * @param entitySetName
	 * @return
	 * @throws ODataException
	 */


	private CsdlEntitySet initializeEntitySet(
			FullQualifiedName entityContainer, String entitySetName, List<CsdlEntityType> csdlentityTypes) throws ODataException {

		logger.debug("Initializing Entity Set");

		// Returns null unless the container is this provider's and the name is one of the exposed
		// artifacts.
		if (entityContainer.equals(CONTAINER)) {
			Iterator<String> iter = artifacts.iterator();
			while(iter.hasNext()) {
				String artifactname= iter.next();
				if(entitySetName.equals(artifactname))
				{
					CsdlEntitySet entitySet = new CsdlEntitySet();
					entitySet.setName(artifactname);
					entitySet.setType(new FullQualifiedName(NAMESPACE, artifactname));

					List<CsdlNavigationPropertyBinding> navPropBindingList= new ArrayList<CsdlNavigationPropertyBinding>();

					CsdlEntityType entityType=null;
					for(int i=0;i<csdlentityTypes.size();i++)
					{
						// The entity type is matched case-insensitively. If none exists, for
						// example because the artifact had no key, the set is returned without
						// navigation bindings.
						if(csdlentityTypes.get(i).getName().compareToIgnoreCase(entitySetName)==0)
						{
							entityType=csdlentityTypes.get(i);
							break;
						}
					}
					if(entityType==null)
					{
						return entitySet;
					}
					List<CsdlNavigationProperty> navList= entityType.getNavigationProperties();
					for(int i=0;i<navList.size();i++)
					{
						CsdlNavigationPropertyBinding navPropBinding = new CsdlNavigationPropertyBinding();
						// The binding target combines the target type's namespace, this provider's
						// container name and the type name. Type "other._.ctx.Orders" with
						// container "EntityContainer_Svc" gives
						// "other._.ctx.EntityContainer_Svc/Orders". The path is the navigation
						// property name.
						navPropBinding.setTarget(navList.get(i).getTypeFQN().getNamespace()+"."+containerName+"/"+navList.get(i).getTypeFQN().getName());
						navPropBinding.setPath(navList.get(i).getName());
						navPropBindingList.add(navPropBinding);
					}
					entitySet.setNavigationPropertyBindings(navPropBindingList);
					logger.debug("Entity Set successfully initialized");

					return entitySet;
				}
			}
		}
		return null;
	}

	/**
	 * Retrieve Entity Sets from EDM
	 * 
	 * @param entityContainer
	 * @param entitySetName
	 * @return
	 * @throws ODataException
	 */

	@Override
	public CsdlEntitySet getEntitySet(FullQualifiedName entityContainer,
			String entitySetName) throws ODataException {
		if(!initialized)
			this.initialize();
		// A namespace other than this one, compared case-insensitively, is delegated to the
		// provider registered for it.
		if(entityContainer.getNamespace().compareToIgnoreCase(NAMESPACE)!=0)
		{
			RuntimeProvider provider = new RuntimeProviderFacade().getRuntimeProvider("/"+entityContainer.getNamespace(), null);
			
			if(provider!=null)
			{
				return provider.getEdmProvider().getEntitySet(entityContainer, entitySetName);
			}
			else{
				String error="Navigating to "+entitySetName+" in context "+entityContainer.getNamespace()+" may not be allowed as the context "+entityContainer.getNamespace()+" may not be pulished as OData service.";
				logger.error(error);
				// Without such a provider, the error is stored in metadataException and the method
				// ends by returning null.
				this.metadataException=new CDSMetadataException(CDSMetadataException.MessageKeys.UNAVAILABLE_NAVIGATION, error, HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
			}
		}
		else if (entityContainer.equals(CONTAINER)) {
			// Only an exact match on CONTAINER reaches the stored container. A name in this
			// namespace with another container name gives null.
			CsdlSchema schema=this.schemas.get(0);
			return schema.getEntityContainer().getEntitySet(entitySetName);
		}
		return null;
	}

	/**
	 * Initialize all Entity Types from EDM
	 * 
	 * @param entityTypeName
	 * @return
	 * @throws ODataException
	 */
	@SuppressWarnings("unused")
	private CsdlEntityType initializeEntityType(HashMap<String,CdsArtifact> cdsArtifacts,FullQualifiedName entityTypeName)
			throws ODataException {

		logger.debug("Initializing entity type artifact - " + entityTypeName);

		CsdlEntityType entityType = new CsdlEntityType();
		try {
			// The local name is the text after the namespace and its dot, so namespace "ns._.ctx"
			// and "ns._.ctx.Orders" give "Orders". Cutting by the namespace length rather than at
			// the last dot keeps names intact when the namespace itself contains dots.
			String entityTypeNameFromArtifacts = entityTypeName
					.getFullQualifiedNameAsString().substring(
							entityTypeName.getNamespace().length() + 1,
							entityTypeName.getFullQualifiedNameAsString()
							.length());			
			List<CsdlProperty> properties = new ArrayList<CsdlProperty>();
			List<CsdlNavigationProperty> navigationProperties = new ArrayList<CsdlNavigationProperty>();

			// A missing artifact makes the next step fail. The catch below reports that as a
			// metadata creation failure.
			CdsArtifact cdsArtifact = cdsArtifacts.get(entityTypeNameFromArtifacts);

			Iterator<CdsEntityElement> iterator = cdsArtifact.getEntityElements().iterator();
			while (iterator.hasNext()) {
				CdsEntityElement property = iterator.next();
				
				// getProperty returns null for associations it does not map, and those elements
				// are left out.
				CsdlProperty prop = getProperty(property);
				if (prop!=null)
					properties.add(prop);
			}
			logger.debug("Properties added for Entity - " + entityTypeName);

			Iterator<CdsAssociation> associationIterator = cdsArtifact.getAssociations().iterator();
			while (associationIterator.hasNext()) {
				CdsAssociation association = associationIterator.next();
				CsdlNavigationProperty navProp = null;
				// Only cardinality associations to entities or views become navigation properties.
				// Foreign-key and scalar-type associations are handled as properties by
				// getProperty.
				if (association instanceof CdsCardinalityAssociation && (association.getTarget().getArtifactKind().compareTo(CdsArtifactKind.ENTITY)==0
						||  association.getTarget().getArtifactKind().compareTo(CdsArtifactKind.VIEW)==0)) {
					// A target outside this provider's artifacts records its schema as referred,
					// with no alias. Namespace "other" and context "ctx" give "other._.ctx"; an
					// empty namespace gives just "ctx".
					if(cdsArtifacts.get(association.getTarget().getIdentifier().getEntityName())==null)
					{
						String nscontext="";
						if(association.getTarget().getNamespace().length()>0)
						{
							nscontext=association.getTarget().getNamespace()+"._."+association.getTarget().getContextName();
						}else{
							nscontext=association.getTarget().getContextName();
						}
						this.referredSchemaNamespaceAlias.put(nscontext, null);
					}
					CdsCardinalityAssociation cardinalityAssociation = (CdsCardinalityAssociation) association;

					// A maximum target cardinality of 1 gives a single-valued property, nullable
					// when the minimum is 0 and not nullable otherwise. Any other maximum gives a
					// collection. The type is the target table name with "::" replaced, so
					// "a::b.C" becomes "a._.b.C".
					if(cardinalityAssociation.getMaxTargetCardinality()==1){
						// Single Valued Navigation Property
						if(cardinalityAssociation.getMinTargetCardinality()==0) {
							navProp = new CsdlNavigationProperty().setName(cardinalityAssociation.getName()).setType(cardinalityAssociation.getTarget().getTableName().replace("::","._.")).setNullable(true);
						}
						else{
							navProp = new CsdlNavigationProperty().setName(cardinalityAssociation.getName()).setType(cardinalityAssociation.getTarget().getTableName().replace("::","._.")).setNullable(false);
						}
					}
					else{
						navProp= new CsdlNavigationProperty().setName(cardinalityAssociation.getName()).setType(cardinalityAssociation.getTarget().getTableName().replace("::","._.")).setCollection(true);
					}
					navigationProperties.add(navProp);
				}
			}
			logger.debug("Navigations added for entity - " + entityTypeName);

			List<CsdlPropertyRef> csdlpropertyRefList= new ArrayList<CsdlPropertyRef>();
			// A second pass over the elements collects the key. A plain key field is referenced by
			// its name.
			iterator = cdsArtifact.getEntityElements().iterator();
			while (iterator.hasNext()) {
				CdsEntityElement property = iterator.next();

				if(property.isKey())
				{
					if(property instanceof CdsField)
					{
						CsdlPropertyRef csdlpropertyRef = new CsdlPropertyRef();
						csdlpropertyRef.setName(((CdsField) property).getName());
						csdlpropertyRefList.add(csdlpropertyRef);
					}else if(property instanceof CdsForeignKeyAssociation)
					{
						
						// A key association to a structured type contributes one key reference per
						// element of that type, each with a path and an alias. Association "addr"
						// with element "street" gives name "addr/street" and alias "addr_street".
						// Key associations to other kinds add nothing.
						if (((CdsForeignKeyAssociation) property).getTarget().getArtifactKind().compareTo(CdsArtifactKind.STRUCTURED_TYPE)==0){
								Iterator<CdsEntityElement> itr = ((CdsForeignKeyAssociation) property).getTarget().getEntityElements().iterator();
								while(itr.hasNext())
								{
									CsdlPropertyRef csdlpropertyRef = new CsdlPropertyRef();
									CdsEntityElement cdsEntityElement= itr.next();
									csdlpropertyRef.setName(((CdsForeignKeyAssociation)property).getName()+"/"+cdsEntityElement.getName())
									.setAlias(((CdsForeignKeyAssociation)property).getName()+"_"+cdsEntityElement.getName());

							csdlpropertyRefList.add(csdlpropertyRef);
						}
						} 

					}else if(property instanceof CdsScalarTypeAssociation){
						// A key scalar-type association is referenced by its own name.
						CsdlPropertyRef csdlpropertyRef = new CsdlPropertyRef();
						csdlpropertyRef.setName(((CdsScalarTypeAssociation)property).getName());
						csdlpropertyRefList.add(csdlpropertyRef);
					}
				}
			}
			logger.debug("Key Properties added for entity - " + entityTypeName);
			// An artifact without any key yields no entity type. initializeSchema skips it, but
			// its entity set is still created.
			if(csdlpropertyRefList.isEmpty())
			{
				logger.warn("Entity/View without a key cannot be exposed");
				return null;
			}

			entityType.setName(entityTypeNameFromArtifacts);
			entityType.setProperties(properties);
			entityType.setKey(csdlpropertyRefList);
			entityType.setNavigationProperties(navigationProperties);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CDSMetadataException(
					CDSMetadataException.MessageKeys.METADATA_CREATION_FAILURE,
					e.getMessage(),
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
					Locale.ENGLISH, e);
		}
		logger.debug("Successfully initialized entity - " + entityTypeName);
		return entityType;
	}

	/**
	 * Retrieve Entity Types from EDM
	 * 
	 * @param entityTypeName
	 * @return
	 * @throws ODataException
	 */

	@Override
	public CsdlEntityType getEntityType(FullQualifiedName entityTypeName)
			throws ODataException {
		if(!initialized)
			this.initialize();
		CsdlEntityType entityType =null;
		// Names from another namespace are delegated to the provider registered under "/" plus
		// that namespace.
		if(entityTypeName.getNamespace().compareToIgnoreCase(NAMESPACE)!=0)
		{
			RuntimeProvider provider = new RuntimeProviderFacade().getRuntimeProvider("/"+entityTypeName.getNamespace(), null);
			
			if(provider!=null)
			{				
				return provider.getEdmProvider().getEntityType(entityTypeName);
			}
			else{
				// When no such provider exists, a name whose text contains "UI." gets a stub
				// entity type named by the full qualified name instead of an error.
				if(entityTypeName.toString().contains("UI."))
				{
					entityType=new CsdlEntityType();
			    	entityType.setName(entityTypeName.toString());
			    	return entityType;
				}
				String error="Navigating to "+entityTypeName.getFullQualifiedNameAsString()+" in context "+entityTypeName.getNamespace()+" may not be allowed as the context "+entityTypeName.getNamespace()+" may not be pulished as OData service.";
				logger.error(error);
				// For other names the error is stored, and the lookup continues in this schema
				// with the local part of the requested name.
				this.metadataException=new CDSMetadataException(CDSMetadataException.MessageKeys.UNAVAILABLE_NAVIGATION, error, HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
			}
		}
		try
		{

				CsdlSchema  schema=this.schemas.get(0);
				// Looks up the local name in the single schema, for example "Orders" from
				// "ns._.ctx.Orders". Any failure becomes METADATA_ACCESS_FAIL.
				return schema.getEntityType(entityTypeName.getFullQualifiedNameAsString().substring(entityTypeName.getNamespace().length()+1, entityTypeName.getFullQualifiedNameAsString().length()));
			
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(), e);
			throw new CDSMetadataException(
					CDSMetadataException.MessageKeys.METADATA_ACCESS_FAIL,
					e.getMessage(),
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
					Locale.ENGLISH, e,"cannot find the entity type");
		}
	}
	

	/**
	 * Retrieve Property from EDM
	 * 
	 * @param property
	 * @return
	 * @throws ODataApplicationException
	 */
	
	private CsdlProperty getProperty(CdsEntityElement property) throws ODataApplicationException {
		
		// Returns null for elements that are neither fields nor associations to structured or
		// derived types. Callers drop those.
		CsdlProperty csdlproperty=null;
			try{
			String propertyname = property.getName();
			if (property instanceof CdsField)
			{
				// The Edm type follows the type name of the field's first database column.
				String propertytype = property.getDbColumns().first().getType().name();
				// 64-bit and big integers map to Int64, INTEGER and SMALLINT to Int32, and TINYINT
				// to Int16. In every branch, nullability comes from the CDS element.
				if (propertytype.equals(new String("INTEGER_64"))
						|| propertytype.equals(new String("BIGINT"))) {
				
					csdlproperty = new CsdlProperty()
					.setName(propertyname)
					.setType(EdmPrimitiveTypeKind.Int64.getFullQualifiedName()).setNullable(property.isNullable());
				}
				else if (propertytype.equals(new String("INTEGER"))
					|| propertytype.equals(new String("SMALLINT"))) {
					csdlproperty = new CsdlProperty()
							.setName(propertyname)
							.setType(EdmPrimitiveTypeKind.Int32.getFullQualifiedName()).setNullable(property.isNullable());
				}
				else if (propertytype.equals(new String("TINYINT"))) {
					csdlproperty = new CsdlProperty()
							.setName(propertyname)
							.setType(EdmPrimitiveTypeKind.Int16.getFullQualifiedName()).setNullable(property.isNullable());
				}
				else if (propertytype.equals(new String("STRING"))
						|| propertytype.equals(new String("NVARCHAR"))
						|| propertytype.equals(new String("VARCHAR"))) {
					csdlproperty = new CsdlProperty()
					.setName(propertyname)
					.setType(EdmPrimitiveTypeKind.String.getFullQualifiedName()).setNullable(property.isNullable());
					// Text columns carry their size as MaxLength, so a size of 40 gives MaxLength
					// 40. A size of zero or less leaves it unset.
					int columnSize=((CdsField)property).getDbColumn().getSize();
					if(columnSize>0)
					{
						csdlproperty.setMaxLength(columnSize);
					}
				}  

				else if (propertytype.equals(new String("BINARY_FLOAT"))) {
					// BINARY_FLOAT maps to Double. The branches that follow map large binary and
					// text types to Stream, BINARY and BINARY2 to Binary, and BOOLEAN to Boolean.
					csdlproperty = new CsdlProperty()
							.setName(propertyname)
							.setType(EdmPrimitiveTypeKind.Double.getFullQualifiedName()).setNullable(property.isNullable());
				} 
				else if (propertytype.equals(new String("LARGE_BINARY"))
						|| propertytype.equals(new String("LARGE_STRING"))
						|| propertytype.equals(new String("NCLOB"))
						|| propertytype.equals(new String("CLOB"))) {
					csdlproperty = new CsdlProperty()
							.setName(propertyname)
							.setType(EdmPrimitiveTypeKind.Stream.getFullQualifiedName()).setNullable(property.isNullable());
				} 

				else if (propertytype.equals(new String("BINARY"))
						|| propertytype.equals(new String("BINARY2"))) {
					csdlproperty = new CsdlProperty()
							.setName(propertyname)
							.setType(EdmPrimitiveTypeKind.Binary.getFullQualifiedName()).setNullable(property.isNullable());
				}  

				else if (propertytype.equals(new String("BOOLEAN"))) {
					csdlproperty = new CsdlProperty()
							.setName(propertyname)
							.setType(EdmPrimitiveTypeKind.Boolean.getFullQualifiedName()).setNullable(property.isNullable());
				}  

				else if (propertytype.equals(new String("DECIMAL"))
						|| propertytype.equals(new String("DECIMAL_FLOAT"))
						|| propertytype.equals(new String("REAL"))
						|| propertytype.equals(new String("DOUBLE"))) {
					// Without a precision the column is a floating number, which Edm.Decimal (scale 0
					// when unset) cannot carry.
					csdlproperty = new CsdlProperty()
							.setName(propertyname)
							.setType((property.getDbColumns().first().getPrecision()==-1?EdmPrimitiveTypeKind.Double:EdmPrimitiveTypeKind.Decimal).getFullQualifiedName())
							.setScale((property.getDbColumns().first().getScale()==-1)?null: property.getDbColumns().first().getScale())
							.setPrecision(((property.getDbColumns().first().getPrecision()==-1)?null:property.getDbColumns().first().getPrecision()))
							.setNullable(property.isNullable());
				}
				else if (propertytype.equals(new String("DATE"))
						|| propertytype.equals(new String("LOCAL_DATE"))) {
					// Date columns map to Date, LOCAL_TIME to TimeOfDay, and the UTC and
					// SECONDDATE timestamps to DateTimeOffset.
					csdlproperty = new CsdlProperty()
							.setName(propertyname)
							.setType(EdmPrimitiveTypeKind.Date.getFullQualifiedName()).setNullable(property.isNullable());
				}
				else if (propertytype.equals(new String("LOCAL_TIME"))) {
					csdlproperty = new CsdlProperty()
							.setName(propertyname)
							.setType(EdmPrimitiveTypeKind.TimeOfDay.getFullQualifiedName()).setNullable(property.isNullable());
				}


				else if (propertytype.equals(new String("UTC_DATE_TIME"))
						|| propertytype.equals(new String("SECONDDATE"))
						|| propertytype.equals(new String("UTC_TIMESTAMP"))) {
					csdlproperty = new CsdlProperty().setName(propertyname)
							.setType(EdmPrimitiveTypeKind.DateTimeOffset.getFullQualifiedName())
							.setNullable(property.isNullable());
				}
				else{

					// Any other column type stops metadata creation. The catch below wraps this
					// exception once more with the detail "Property access error".
					logger.error("Property type "+propertytype.toString()+" of property name "+ propertyname+" not allowed yet");
					throw new CDSMetadataException(
							CDSMetadataException.MessageKeys.METADATA_CREATION_FAILURE,
							"Property type "+propertytype.toString()+" of property name "+ propertyname+" not allowed yet",
							HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
							Locale.ENGLISH);
				}
			}

			else if(property instanceof CdsForeignKeyAssociation || property instanceof CdsScalarTypeAssociation)
			{
				// Association properties take the target's table name as their type, with "::"
				// turned into "._.".
				String type = ((CdsAssociation)property).getTarget().getTableName();
				if (property instanceof CdsForeignKeyAssociation){
					// Foreign-key associations become properties only when they point to a
					// structured type, which is exposed as a complex type. Otherwise the result
					// stays null.
					if(((CdsForeignKeyAssociation) property).getTarget().getArtifactKind().compareTo(CdsArtifactKind.STRUCTURED_TYPE)==0){
					csdlproperty = new CsdlProperty().setName(propertyname).setType(type.replace("::","._.")).setNullable(property.isNullable());
				}
				}else if(property instanceof CdsScalarTypeAssociation){
					// Scalar-type associations become properties only when they point to a derived
					// type, which is exposed as a type definition of the same name.
					if(((CdsScalarTypeAssociation)property).getTarget().getArtifactKind().compareTo(CdsArtifactKind.DERIVED_TYPE)==0){
					csdlproperty = new CsdlProperty().setName(propertyname).setType(type.replace("::", "._.")).setNullable(property.isNullable());

				}
			}

			}

			}
			catch(Exception e)
			{
				logger.error(e.getMessage(), e);
				throw new CDSMetadataException(
						CDSMetadataException.MessageKeys.METADATA_CREATION_FAILURE,
						e.getMessage(),
						HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
						Locale.ENGLISH, e,"Property access error");
			}
		return csdlproperty;
	}
	
	/**
	 * Initialize Complex Type
	 * 
	 * @param complextypes
	 * @param complexTypeName
	 * @return
	 * @throws ODataException
	 */
	
	private CsdlComplexType initializeComplexType(HashMap<String,CdsArtifact> complextypes,FullQualifiedName complexTypeName)
			throws ODataException {

		logger.debug("Initializing complex type - " + complexTypeName);

		CsdlComplexType complexType = new CsdlComplexType();
		try {
			String complexTypeNameFromArtifacts = complexTypeName
					.getFullQualifiedNameAsString().substring(
							complexTypeName.getNamespace().length() + 1,
							complexTypeName.getFullQualifiedNameAsString()
							.length());			
			List<CsdlProperty> properties = new ArrayList<CsdlProperty>();


			// Returns null when the name is not in the given map. The local name is cut from the
			// qualified name the same way as in initializeEntityType.
			CdsArtifact cdsArtifact = complextypes.get(complexTypeNameFromArtifacts);
			if(cdsArtifact==null)
			{
				return null;
			}

			Iterator<CdsEntityElement> iterator = cdsArtifact.getEntityElements().iterator();
			while (iterator.hasNext()) {
				CdsEntityElement property = iterator.next();
				
				// Element mapping is shared with entity types, so unmapped associations are
				// omitted here too.
				CsdlProperty prop = getProperty(property);
				if (prop!=null)
					properties.add(prop);
			}
			
			complexType.setName(complexTypeNameFromArtifacts);
			complexType.setProperties(properties);
			
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CDSMetadataException(
					CDSMetadataException.MessageKeys.METADATA_CREATION_FAILURE,
					e.getMessage(),
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
					Locale.ENGLISH, e,"complex type creation error");
		}
		logger.debug("Successfully initialized complex type - " + complexTypeName);
		return complexType;
	}
	
	/**
	 * Initialize Scalar Type as type definition
	 * 
	 * @param scalartypes
	 * @param scalarTypeName
	 * @return
	 * @throws ODataException
	 */
	
	private CsdlTypeDefinition initializeScalarType(HashMap<String,CdsEntityElement> scalartypes,FullQualifiedName scalarTypeName)
			throws ODataException {


		CsdlTypeDefinition typedefination = new CsdlTypeDefinition();
		try {
			String scalarTypeNameFromArtifacts = scalarTypeName
					.getFullQualifiedNameAsString().substring(
							scalarTypeName.getNamespace().length() + 1,
							scalarTypeName.getFullQualifiedNameAsString()
							.length());


			CdsEntityElement entity = scalartypes.get(scalarTypeNameFromArtifacts);
			if(entity==null)
			{
				return null;
			}
			typedefination.setName(scalarTypeNameFromArtifacts);
			// Each entry in the scalar type map is cast to a scalar-type association. Its
			// underlying type is the Edm type that getProperty gives for its field.
			CdsScalarTypeAssociation scalTypAssoc = (CdsScalarTypeAssociation) entity;
			typedefination.setUnderlyingType(getProperty(scalTypAssoc.getCdsField()).getType());

			// A size, precision or scale of -1 leaves that facet unset. Any failure, including a
			// null from getProperty, is rethrown as a scalar type creation error.
			typedefination.setMaxLength(scalTypAssoc.getDbColumn().getSize()!=-1?scalTypAssoc.getDbColumn().getSize():null);
			typedefination.setPrecision(scalTypAssoc.getDbColumn().getPrecision()!=-1?scalTypAssoc.getDbColumn().getPrecision():null);
			typedefination.setScale(scalTypAssoc.getDbColumn().getScale()!=-1?scalTypAssoc.getDbColumn().getScale():null);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CDSMetadataException(
					CDSMetadataException.MessageKeys.METADATA_CREATION_FAILURE,
					e.getMessage(),
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
					Locale.ENGLISH, e,"scalar type creation error");
		}
		return typedefination;
	}
	
	/**
	 * Retrieve Complex Types from EDM
	 * 
	 * @param complexTypeName
	 * @return
	 * @throws ODataException
	 */

	@Override
	public CsdlComplexType getComplexType(FullQualifiedName complexTypeName)
			throws ODataException {

		if(!initialized)
			this.initialize();
		CsdlComplexType complexType = null;

		try
		{
			// Foreign namespaces go to their registered provider. This namespace is looked up in
			// the schema by local name.
			if(complexTypeName.getNamespace().compareToIgnoreCase(NAMESPACE)!=0)
			{
				RuntimeProvider provider = new RuntimeProviderFacade().getRuntimeProvider("/"+complexTypeName.getNamespace(), null);
				complexType = provider==null?null:provider.getEdmProvider().getComplexType(complexTypeName);
			}
			else{
				CsdlSchema schema=this.schemas.get(0);
				complexType = schema.getComplexType(complexTypeName.getFullQualifiedNameAsString().substring(complexTypeName.getNamespace().length()+1, complexTypeName.getFullQualifiedNameAsString().length()));

			}
			if(complexType!=null)
			{
				return complexType;
			}

			// When neither lookup finds the type, it is built on the fly from the complextypes
			// map. This covers complex types that initializeSchema left out of the schema because
			// their table name does not contain NAMESPACE. The local name is cut by the requested
			// namespace's length.
			String complexTypeNameFromArtifacts = complexTypeName
					.getFullQualifiedNameAsString().substring(
							complexTypeName.getNamespace().length() + 1,
							complexTypeName.getFullQualifiedNameAsString()
							.length());
			List<CsdlProperty> properties = new ArrayList<CsdlProperty>();

			CdsArtifact cdsArtifact = complextypes.get(complexTypeNameFromArtifacts);
			if(cdsArtifact!=null)
			{
				Iterator<CdsEntityElement> iterator = cdsArtifact.getEntityElements().iterator();
				while (iterator.hasNext()) {
					CdsEntityElement property = iterator.next();
					
					CsdlProperty prop = getProperty(property);
					if (prop!=null)
						properties.add(prop);
				}			
				complexType = new CsdlComplexType();
				complexType.setName(complexTypeNameFromArtifacts);
				complexType.setProperties(properties);
				return complexType;
			}


			return null;
		}catch(Exception e )
		{
			logger.error(e.getMessage(), e);
			throw new CDSMetadataException(
					CDSMetadataException.MessageKeys.METADATA_ACCESS_FAIL,
					e.getMessage(),
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
					Locale.ENGLISH, e,"cannot find the complex type");
		}
	}

	public CsdlTerm getTerm(FullQualifiedName termName) throws ODataException {
		if(!initialized)
			this.initialize();
		// No term is looked up. Any name yields a term named by its local part with type
		// "UI.Term", so "Vocab.Label" gives "Label".
		String entityTypeNameFromArtifacts = termName
				.getFullQualifiedNameAsString().substring(
						termName.getNamespace().length() + 1,
						termName.getFullQualifiedNameAsString()
						.length());

		CsdlTerm term = new CsdlTerm();
		term.setName(entityTypeNameFromArtifacts);
		term.setType("UI.Term");
		return term;
	}

	private List<CsdlFunction> initializeFunction() throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		List<CsdlFunction> functions = new ArrayList<CsdlFunction>();
				// Collects every function, bound or unbound, for the schema. Imports are created
				// separately, and only for the unbound ones.
				for(int i=0;i<operations.size();i++) {
					if(operations.get(i) instanceof CsdlFunction) {
						functions.add((CsdlFunction)operations.get(i));
					}
				}
		
		return functions;
	}

	private List<CsdlAction> initializeActions() {

		List<CsdlAction> actions = new ArrayList<CsdlAction>();
		// Collects every action, bound or unbound, in the order they appear in operations.
		for(int i=0;i<operations.size();i++) {
			if(operations.get(i) instanceof CsdlAction) {
				actions.add((CsdlAction)operations.get(i));
			}
		}
		
		return actions;
	}
	
	public List<CsdlAction> getActions(FullQualifiedName actionName) throws ODataException {
		if(!initialized)
			this.initialize();
		CsdlSchema schema=this.schemas.get(0);
		// Actions are matched by simple name only, so the namespace of the requested name is not
		// checked. No match gives null rather than an empty list.
		List<CsdlAction> actions = schema.getActions(actionName.getName());
		if(actions==null || actions.size()==0)
			return null;
		return actions;
	}

	public List<CsdlFunction> getFunctions(FullQualifiedName functionName) throws ODataException {
		if(!initialized)
			this.initialize();
		CsdlSchema schema=this.schemas.get(0);
		// Functions are matched by simple name only, as in getActions. No match gives null.
		List<CsdlFunction> functions = schema.getFunctions(functionName.getName());		
		if(functions==null || functions.size()==0)
			return null;	    
		return functions;
	}

	/**
	 * Initialize the complete EDM structure
	 * 
	 * @throws ODataException
	 */
	@SuppressWarnings("unused")
	private void initializeSchema(HashMap<String,CdsArtifact> cdsArtifacts, HashMap<String,CdsArtifact> complextypes,HashMap<String,CdsEntityElement> scalartypes) throws ODataException {
		try{
			CsdlSchema schema = new CsdlSchema();
			schema.setNamespace(NAMESPACE);
			List<CsdlEntityType> csdlentityTypes= new ArrayList<CsdlEntityType> ();
			List<CsdlComplexType> csdlcomplexTypes= new ArrayList<CsdlComplexType> ();
			List<CsdlAnnotations> annotations = new ArrayList<CsdlAnnotations> ();
			List<CsdlTypeDefinition> typeDefinitions = new ArrayList<CsdlTypeDefinition> ();

			// Each exposed artifact contributes its entity type, when it has a key, and its
			// non-empty UI annotation groups.
			Iterator<String> iter = artifacts.iterator();
			while(iter.hasNext()) {
				String artifactname= iter.next();
				CsdlEntityType entityType = initializeEntityType(cdsArtifacts,new FullQualifiedName(NAMESPACE, artifactname));
				if(entityType!=null)
				{
					csdlentityTypes.add(entityType);
				}

				List<CsdlAnnotations> annotation =UIAnnotationsProcessor.getAnnotations(cdsArtifacts.get(artifactname));

				// Vocabularies are merged from each artifact only while fewer than six are
				// collected. The check runs before the merge, so one artifact can push the count
				// past six.
				if(vocabulariesToBeAliased.size()<6){
					vocabulariesToBeAliased.putAll(UIAnnotationsProcessor.getVocabulariesToBeAliased(cdsArtifacts.get(artifactname)));
				}
				for (int i=0;i<annotation.size();i++) {
					if(annotation.get(i).getAnnotations().size()>0){
						annotations.add(annotation.get(i));}
				}
			}
			
			// Vocabulary entries are added to the referred schemas, next to the null-alias entries
			// that initializeEntityType recorded.
			referredSchemaNamespaceAlias.putAll(vocabulariesToBeAliased);
			
			Iterator<Map.Entry<String, CdsArtifact>> complex = complextypes.entrySet().iterator();
			while(complex.hasNext()) {
			      Map.Entry<String, CdsArtifact> pair = complex.next();
			      // A complex type belongs to this schema when its table name, with "::" turned
			      // into "._.", contains NAMESPACE; for example "ns::ctx.Address" falls within
			      // "ns._.ctx". Otherwise only its context name is recorded as a referred schema.
			      if(pair.getValue().getIdentifier().getTableName().replaceAll("::", "._.").contains(NAMESPACE))
	  		{
					CsdlComplexType complexType = initializeComplexType(complextypes,new FullQualifiedName(NAMESPACE, pair.getKey()));
					csdlcomplexTypes.add(complexType);
	  		}
	  		else{
	  			referredSchemaNamespaceAlias.put(pair.getValue().getContextName(), null);
	  		}
			}
			
			// Every scalar type becomes a type definition in this namespace.
			for (Map.Entry<String, CdsEntityElement> entry : scalartypes.entrySet())
			{

				CsdlTypeDefinition typeDefinition = initializeScalarType(scalartypes,new FullQualifiedName(NAMESPACE, entry.getKey()));
				typeDefinitions.add(typeDefinition);
			}


			schema.setEntityTypes(csdlentityTypes);
			schema.setComplexTypes(csdlcomplexTypes);
			schema.setTypeDefinitions(typeDefinitions);

			// Annotations are set only when at least one group has content.
			if(annotations.size()>0)
			{
				schema.setAnnotationsGroup(annotations);
			}
			
			// Operations must be loaded before actions, functions and the container are built,
			// since all three read the operations list.
			operations.addAll(getOperations());
			
			schema.setActions(initializeActions());
			schema.setFunctions(initializeFunction());
			
			// The container is built last because its navigation bindings need the entity types
			// built above.
			schema.setEntityContainer(initializeEntityContainer(csdlentityTypes));
			// The schema is stored only once it is complete. Any earlier failure is wrapped into a
			// metadata creation failure, and no schema is added.
			schemas.add(schema);
		}
		catch(Exception e)
		{
			logger.error("Error While Initializing Schema",e);
			throw new CDSMetadataException(
					CDSMetadataException.MessageKeys.METADATA_CREATION_FAILURE,
					e.getMessage(),
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
					Locale.ENGLISH, e);
		}

	}

	public HashMap<String,String> getReferedSchemaNamespaceAlias()
	{
		// Initialization errors are only logged here, so the map returned holds just what was
		// recorded before any failure.
		try{
			if(!initialized)
				this.initialize();
		}
		catch(Exception e)
		{
			logger.error("error in initialization the edm provider");
		}
	 return referredSchemaNamespaceAlias;
	}

	/**
	 * This method returns all Schemas as a list.
	 * 
	 * @return list of schemas
	 * @throws ODataException
	 */
	public List<CsdlSchema> getSchemas() throws ODataException {
		
		if(!initialized)
			this.initialize();
		// Warnings from EdmUtil are logged again on every call.
		printwarnings();
		return schemas;
	}

	/**
	 * This method adds warnings to the logfile
	 * 
	 */
	private void printwarnings() {
		for(int i=0;i<warnings.size();i++)
		{
			logger.warn(warnings.get(i));
		}
	}

	/**
	 * This method sets the namespace and context
	 * @param ns
	 * @param ctx
	 */
	public final void setNameSpaceAndContext(String ns, String ctx)
	{
		this.cdsNamespace=ns;
		this.cdsContext=ctx;
		// ns must not be null. An empty namespace clears both separators for this instance, and
		// initialize keeps using them.
		if(this.cdsNamespace.isEmpty())
		{
			this.cdsNamespaceSplitter="";
			this.odataNamespaceSplitter="";
		}
		NAMESPACE = this.cdsNamespace+this.odataNamespaceSplitter+this.cdsContext;
		// The container name here comes from the current containerName field. initialize
		// recomputes NAMESPACE and CONTAINER from the prefixed getContainerName() once namespace
		// and context are set.
		CONTAINER = new FullQualifiedName(NAMESPACE, CDSEdmProvider.entityContainerPrefix+this.containerName);
	}

	public CsdlTypeDefinition getTypeDefinition(FullQualifiedName typeDefinitionName) throws ODataException {
		if(!initialized)
			this.initialize();
		try
		{
			CsdlSchema schema=this.schemas.get(0);
			// Looks up the local part of the name in this schema only, with no delegation for
			// other namespaces. A failure becomes METADATA_ACCESS_FAIL.
			return schema.getTypeDefinition(typeDefinitionName.getFullQualifiedNameAsString().substring(typeDefinitionName.getNamespace().length()+1, typeDefinitionName.getFullQualifiedNameAsString().length()));
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(), e);
			throw new CDSMetadataException(
					CDSMetadataException.MessageKeys.METADATA_ACCESS_FAIL,
					e.getMessage(),
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
					Locale.ENGLISH, e,"cannot find the type definition");
		}
	}
	
}
