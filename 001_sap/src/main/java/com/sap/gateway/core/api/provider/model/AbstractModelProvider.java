package com.sap.gateway.core.api.provider.model;

import com.sap.gateway.core.api.exception.TechnicalException;
import com.sap.gateway.core.api.provider.delegate.ProviderFactory;
import com.sap.gateway.core.api.srvrepo.IServiceInfo;
import com.sap.gateway.core.internal.MashServiceRegistry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.olingo.odata2.api.edm.EdmMultiplicity;
import org.apache.olingo.odata2.api.edm.EdmSimpleType;
import org.apache.olingo.odata2.api.edm.FullQualifiedName;
import org.apache.olingo.odata2.api.edm.provider.AliasInfo;
import org.apache.olingo.odata2.api.edm.provider.Association;
import org.apache.olingo.odata2.api.edm.provider.AssociationEnd;
import org.apache.olingo.odata2.api.edm.provider.AssociationSet;
import org.apache.olingo.odata2.api.edm.provider.AssociationSetEnd;
import org.apache.olingo.odata2.api.edm.provider.ComplexProperty;
import org.apache.olingo.odata2.api.edm.provider.ComplexType;
import org.apache.olingo.odata2.api.edm.provider.EdmProvider;
import org.apache.olingo.odata2.api.edm.provider.EntityContainer;
import org.apache.olingo.odata2.api.edm.provider.EntityContainerInfo;
import org.apache.olingo.odata2.api.edm.provider.EntitySet;
import org.apache.olingo.odata2.api.edm.provider.EntityType;
import org.apache.olingo.odata2.api.edm.provider.FunctionImport;
import org.apache.olingo.odata2.api.edm.provider.Key;
import org.apache.olingo.odata2.api.edm.provider.NavigationProperty;
import org.apache.olingo.odata2.api.edm.provider.Property;
import org.apache.olingo.odata2.api.edm.provider.PropertyRef;
import org.apache.olingo.odata2.api.edm.provider.ReferentialConstraint;
import org.apache.olingo.odata2.api.edm.provider.ReferentialConstraintRole;
import org.apache.olingo.odata2.api.edm.provider.ReturnType;
import org.apache.olingo.odata2.api.edm.provider.Schema;
import org.apache.olingo.odata2.api.edm.provider.SimpleProperty;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.api.processor.ODataContext;

/**
 * Base for an OData model built from one or more backend services. Lookups go through getSchemas()
 * on every call, and the include and create methods copy or add definitions into a target schema
 * and container.
 */
public abstract class AbstractModelProvider extends EdmProvider
{
	//////////////////////////////////////////////////////////////////////////
	// data members
	//////////////////////////////////////////////////////////////////////////
	
	private IServiceInfo _service;
	private ODataContext _context;
	/**
	 * Backend model providers cached by getServiceKey(), filled on first use and kept for the life
	 * of this instance.
	 */
	private HashMap<String, EdmProvider> _edmProvidersByServiceKey = new HashMap<String, EdmProvider>();
	
	//////////////////////////////////////////////////////////////////////////
	// constructor
	//////////////////////////////////////////////////////////////////////////
	
	public AbstractModelProvider(IServiceInfo service, ODataContext context)
	{
		// _service is the service this model is built for. The registry calls below file entries
		// under it, while the per-call service argument is the backend that a definition comes
		// from.
		_service = service;
		_context = context;
	}
	
	public IServiceInfo getService()
	{
		return _service;	
	}
	
	public ODataContext getContext()
	{
		return _context;
	}
	
	//////////////////////////////////////////////////////////////////////////
	// inherited methods
	//////////////////////////////////////////////////////////////////////////
	
	abstract public Date getLastModified() throws ODataException;
	
	/**
	 * A null name selects the default entity container (see getEntityContainer). A miss returns
	 * null rather than throwing.
	 */
	@Override
	public EntityContainerInfo getEntityContainerInfo(String name) throws ODataException 
	{
		return getEntityContainer(this.getSchemas(), name);
	}
	
	/**
	 * Matches on the exact set name within the resolved container. A missing container, a null set
	 * list or no match all give null.
	 */
	@Override
	public EntitySet getEntitySet(String entityContainer, String name) throws ODataException
	{
        EntityContainer container = getEntityContainer(this.getSchemas(), entityContainer);
        if (container == null) return null;

        List<EntitySet> sets = container.getEntitySets();
        if (sets == null) return null;

        for (EntitySet set : sets) 
        	if (set.getName().equals(name))	return set;

        return null;
    }
	
	/**
	 * A set matches when its association has the same namespace and name, and either end (end1 or
	 * end2) has both the given entity set and the given role. The first such set in list order
	 * wins.
	 */
	@Override
	public AssociationSet getAssociationSet(
			String entityContainer, FullQualifiedName association, 
			String sourceEntitySetName, String sourceEntitySetRole) throws ODataException 
	{
		EntityContainer container = getEntityContainer(this.getSchemas(), entityContainer);
        if (container == null) return null;

        List<AssociationSet> sets = container.getAssociationSets();
        if (sets == null) return null;

        for (AssociationSet set : sets)
        {
            // The && binds tighter than ||, so each end's entity set and role are tested together.
            // An end whose set matches but whose role belongs to the other end does not qualify.
            if (set.getAssociation().getNamespace().equals(association.getNamespace())
                	&& set.getAssociation().getName().equals(association.getName())
                	&& (set.getEnd1().getEntitySet().equals(sourceEntitySetName)
                					&& set.getEnd1().getRole().equals(sourceEntitySetRole)
                		|| set.getEnd2().getEntitySet().equals(sourceEntitySetName)
                					&& set.getEnd2().getRole().equals(sourceEntitySetRole))
            	)
                return set;
        }
        
        return null;
	}
	
	/**
	 * Looks up the import by exact name in the resolved container, or in the default container
	 * when entityContainer is null.
	 */
	@Override
	public FunctionImport getFunctionImport(String entityContainer, String name)	throws ODataException 
	{
		EntityContainer container = getEntityContainer(this.getSchemas(), entityContainer);
        if (container == null) return null;

        List<FunctionImport> functionImports = container.getFunctionImports();
        if (functionImports == null) return null;

        for (FunctionImport functionImport : functionImports) 
        	if (functionImport.getName().equals(name))	return functionImport;

        return null;
	}
	
	/**
	 * Only schemas whose namespace equals the name's namespace are searched. A matching schema
	 * with a null entity type list ends the search with null, even if later schemas share the
	 * namespace.
	 */
	@Override
	public EntityType getEntityType(FullQualifiedName edmFQName) throws ODataException 
	{
        List<Schema> schemas = this.getSchemas();
        if (schemas == null) return null;

        for (Schema schema : schemas)
        {
            if (schema.getNamespace().equals(edmFQName.getNamespace()))
            {
                List<EntityType> types = schema.getEntityTypes();
                if (types == null) return null;
                
                for (EntityType type : types) 
                	if (type.getName().equals(edmFQName.getName()))	return type;
            }
        }

        return null;
    }

	/**
	 * Same search rules as getEntityType, applied to complex types.
	 */
	@Override
    public ComplexType getComplexType(FullQualifiedName edmFQName) throws ODataException 
	{
        List<Schema> schemas = this.getSchemas();
        if (schemas == null) return null;

        for (Schema schema : schemas)
        {
            if (schema.getNamespace().equals(edmFQName.getNamespace()))
            {
                List<ComplexType> types = schema.getComplexTypes();
                if (types == null) return null;
                
                for (ComplexType type : types)
                    if (type.getName().equals(edmFQName.getName()))	return type;
            }
        }

        return null;
    }

    /**
     * Same search rules as getEntityType, applied to associations.
     */
    @Override
    public Association getAssociation(FullQualifiedName edmFQName)
            throws ODataException 
    {
        List<Schema> schemas = this.getSchemas();
        if (schemas == null) return null;

        for (Schema schema : schemas)
        {
            if (schema.getNamespace().equals(edmFQName.getNamespace()))
            {
                List<Association> associations = schema.getAssociations();
                if (associations == null) return null;
                
                for (Association association : associations)
                    if (association.getName().equals(edmFQName.getName())) return association;
            }
        }

        return null;
    }

	//////////////////////////////////////////////////////////////////////////
    // public methods
	//////////////////////////////////////////////////////////////////////////
  
    public void includeService(Schema targetSchema, EntityContainer targetContainer, IServiceInfo service)
    										throws ODataException 
    {
        // get the backend model
    	EdmProvider provider = getEdmProvider(service);
        // Only the backend's first schema and, further down, its first entity container are
        // copied. A provider with no schemas leaves the target untouched. Any name already present
        // in the target throws ODataException, and whatever was copied before that item stays in
        // place.
        List<Schema> schemas = provider.getSchemas();
        if (schemas == null || schemas.size() < 1)	return;
        
        // Types and associations are copied before the container items. The copied sets, imports
        // and association sets are repointed to targetSchema's namespace, so the definitions they
        // name have to be in that same schema.
        Schema schema = schemas.get(0);
        
        // copy backend complex types
        List<ComplexType> complexTypes = schema.getComplexTypes();
        if (complexTypes != null)	for (ComplexType type : complexTypes)
        	includeComplexType(targetSchema, service, type);

        // copy backend entity types
        List<EntityType> entityTypes = schema.getEntityTypes();
        if (entityTypes != null)	for (EntityType type : entityTypes)
        	includeEntityType(targetSchema, service, type);

        // copy backend associations
        List<Association> associations = schema.getAssociations();
        if (associations != null)	for (Association association: associations)
        	includeAssociation(targetSchema, service, association);

        // copy backend entity sets
        List<EntityContainer> containers = schema.getEntityContainers();
        if (containers != null && containers.size() >= 1)
        {
        	EntityContainer container = containers.get(0);
        	
        	List<EntitySet> entitySets = container.getEntitySets();
            if (entitySets != null)	for (EntitySet set : entitySets)
            	includeEntitySet(targetSchema, targetContainer, service, set);

            // copy backend function imports
            List<FunctionImport> functionImports = container.getFunctionImports();
            if (functionImports != null)	for (FunctionImport functionImport : functionImports)
            	includeFunctionImport(targetSchema, targetContainer, service, functionImport);
            
            // copy backend association sets
            List<AssociationSet> associationSets = container.getAssociationSets();
            if (associationSets != null)	for (AssociationSet set : associationSets)
            	includeAssociationSet(targetSchema, targetContainer, service, set);
        }
    }

    /**
     * Copies the definition of an entity set from an OData backend service to
     * this service. In a first step this definition must exist otherwise an
     * exception is thrown. In a second step the entity set definition is
     * included from another (backend) OData service into this service.
     * 
     * @param targetSchema the schema that includes the entity set
     * @param targetContainer the entity container that includes the entity set
     * @param service host service of the entity set definition
     * @param entityContainerName name of the backend entity container
     * @param entitySetName name of the entity set definition
     * @throws ODataException In case the entity set definition is not
     *            defined.
     */
    public void includeEntitySet(
    		Schema targetSchema, EntityContainer targetContainer, IServiceInfo service,
    		String entityContainerName, String entitySetName) throws ODataException 
    {
        // get the backend entity set
        EdmProvider provider = getEdmProvider(service);
        EntitySet sourceEntitySet = provider.getEntitySet(entityContainerName, entitySetName);
        if (sourceEntitySet == null)
            throw new ODataException("entity set " + entitySetName + " not defined");

        // copy backend entity set
        includeEntitySet(targetSchema, targetContainer, service, sourceEntitySet);
    }

    /**
     * Copies the definition of a function import from an OData backend service to
     * this service. In a first step this definition must exist otherwise an
     * exception is thrown. In a second step the function import definition is
     * included from another (backend) OData service into this service.
     * 
     * @param targetSchema the schema that includes the function import
     * @param targetContainer the entity container that includes the function import
     * @param service host service of the function import definition
     * @param functionImportName name of the function import
     * @throws ODataException In case the function import definition is not
     *            defined.
     */
    public void includeFunctionImport(
    		Schema targetSchema, EntityContainer targetContainer, IServiceInfo service,
    		String entityContainerName, String functionImportName) throws ODataException 
    {
        // get the backend function import
        EdmProvider provider = getEdmProvider(service);
        FunctionImport sourceFunctionImport = 
        						provider.getFunctionImport(entityContainerName, functionImportName);
        if (sourceFunctionImport == null)
            throw new ODataException("function import " + functionImportName + " not defined");

        // copy backend function import
        includeFunctionImport(targetSchema, targetContainer, service, sourceFunctionImport);
    }

    /**
     * Copies the definition of an association set from an OData backend service
     * to this service. In a first step this definition must exist otherwise an
     * exception is thrown. In a second step the association set definition is
     * included from another (backend) OData service into this service.
     * 
     * @param targetSchema the schema that includes the association set
     * @param targetContainer the entity container that includes the association set
     * @param service host service of the association set definition
     * @param association fully qualified name of the association
     * @throws ODataException In case the association set definition is not
     *            defined.
     */
    public void includeAssociationSet(
    		Schema targetSchema, EntityContainer targetContainer, 
    		IServiceInfo service, String entityContainerName, 
    		FullQualifiedName association, 
    		String sourceEntitySetName, String sourceEntitySetRole) throws ODataException 
    {
        // get the backend association set
        EdmProvider provider = getEdmProvider(service);
        AssociationSet sourceSet = provider.getAssociationSet(
        								entityContainerName, association, sourceEntitySetName, sourceEntitySetRole);
        if (sourceSet == null)
            throw new ODataException("association set " + association.getName() + "/" + 
            			sourceEntitySetName + "/" + sourceEntitySetRole + " not defined");

        // copy backend association set
        includeAssociationSet(targetSchema, targetContainer, service, sourceSet);
    }

    /**
     * Copies the definition of an entity type from an OData backend service to
     * this service. In a first step this definition must exist otherwise an
     * exception is thrown. In a second step the properties and navigation
     * properties of the entity type are included from another (backend) OData
     * service into this service. The entity type is cloned.
     * 
     * @param targetSchema the schema that includes the entity type
     * @param service host service of the entity type
     * @param entityTypeName fully qualified name of the entity type
     * @throws ODataException In case the entity type does not exist in the
     *            backend service or the entity type is already defined in this
     *            service.
     */
    public void includeEntityType(Schema targetSchema, 
    		IServiceInfo service, FullQualifiedName entityTypeName) throws ODataException 
    {
        // get the backend entity type
        EdmProvider provider = getEdmProvider(service);
        EntityType sourceType = provider.getEntityType(entityTypeName);
        if (sourceType == null)
            throw new ODataException("entity type " + entityTypeName + " not defined");

        // copy backend entity type
        includeEntityType(targetSchema, service, sourceType);
    }

    /**
     * Copies the definition of a complex type from an OData backend service to
     * this service. In a first step this definition must exist otherwise an
     * exception is thrown. In a second step the properties of the complex type
     * are included from another (backend) OData service into this service. The
     * complex type is cloned.
     * 
     * @param targetSchema the schema that includes the complex type
     * @param service host service of the complex type
     * @param complexTypeName fully qualified name of the complex type
     * @throws ODataException In case the complex type does not exist in the
     *            backend service or the complex type is already defined in this
     *            service.
     */
    public void includeComplexType(Schema targetSchema, 
    		IServiceInfo service, FullQualifiedName complexTypeName) throws ODataException 
    {
        // get the backend complex type
        EdmProvider edmProvider = getEdmProvider(service);
        ComplexType sourceType = edmProvider.getComplexType(complexTypeName);
        if (sourceType == null)
            throw new ODataException("complex type " + complexTypeName + " not defined");

        // copy backend complex type
        includeComplexType(targetSchema, service, sourceType);
    }

    /**
     * Copies the definition of an association from an OData backend service to
     * this service. In a first step this definition must exist otherwise an
     * exception is thrown. In a second step the roles of the association are
     * included from another (backend) OData service into this service. The
     * association is cloned.
     * 
     * @param targetSchema the schema that includes the association
     * @param service host service of the association
     * @param associationName fully qualified name of the association
     * @throws ODataException In case the association does not exist in the
     *            backend service or the association is already defined in this
     *            service.
     */
    public void includeAssociation(Schema targetSchema, 
    		IServiceInfo service, FullQualifiedName associationName) throws ODataException 
    {
        // get the backend association
        EdmProvider edmProvider = getEdmProvider(service);
        Association sourceAssociation = edmProvider.getAssociation(associationName);
        if (sourceAssociation == null)
            throw new ODataException("association " + associationName + " not defined");

        // copy backend association
        includeAssociation(targetSchema, service, sourceAssociation);
    }

    /**
     * Creates an cross-service association together with the resulting
     * association set and navigation property definition. By default the key
     * structure of the given entity types of the entity sets will be used. 
     * 
     * @param sourceEntitySetName entity set name
     * @param sourceEntityTypeName entity type name
     * @param sourceNavigationPropertyName navigation property name at source entity type
     * @param sourceMultiplicity multiplicity at entity set
     * @param targetEntitySetName entity set name
     * @param targetEntityTypeName entity type name
     * @param targetMultiplicity multiplicity at entity set
     * @throws ODataException
     */
    public void createCrossServiceAssociation(Schema schema, EntityContainer container, 
    		String sourceEntitySetName, String sourceEntityTypeName, String sourceNavigationPropertyName, 
    		EdmMultiplicity sourceMultiplicity,
    		String targetEntitySetName, String targetEntityTypeName, 
    		EdmMultiplicity targetMultiplicity) throws ODataException 
    {
        // create names
        String associationName = sourceEntityTypeName + "_2_" + targetEntityTypeName;
        // Names come from the two type names alone. Source "Order" and target "Customer" give
        // association "Order_2_Customer", set "Order_2_Customer_SET", and roles
        // "FROM_Order_TO_Customer" and "FROM_Customer_TO_Order". A second call for the same pair
        // therefore throws in addAssociation, even with a different navigation property name.
        String associationSetName = associationName + "_SET";
        String sourceRoleName = "FROM_" + sourceEntityTypeName + "_TO_" + targetEntityTypeName;
        String targetRoleName = "FROM_" + targetEntityTypeName + "_TO_" + sourceEntityTypeName;

        // add association
        Association association = addAssociation(schema, 
        		associationName, sourceEntityTypeName, sourceRoleName, sourceMultiplicity, null, 
        		targetEntityTypeName, targetRoleName, targetMultiplicity, null);

        // Runs after addAssociation, which has already checked both types and their key
        // structures. Only the source type gets a navigation property, so the link can be followed
        // from source to target only.
        addNavigationProperty(schema, sourceEntityTypeName, sourceNavigationPropertyName, 
        		associationName, sourceRoleName, targetRoleName);

        // add property name to registry
        MashServiceRegistry.addCrossServiceNavigationPropertyName(
        						_service, schema, sourceEntityTypeName, sourceNavigationPropertyName);

        // add association set
        AssociationSet associationSet = addAssociationSet(schema, container, associationSetName, 
        					associationName, sourceEntitySetName, sourceRoleName, 
        					targetEntitySetName, targetRoleName);

        // add association bundle to registry. the bundle contains all
        // necessary information to traverse a link using a navigation property
        MashServiceRegistry.AssociationBundle bundle = new MashServiceRegistry.AssociationBundle();
        // Null property names mean both sides were joined on their entity keys, as addAssociation
        // falls back to the key when a name list is null.
        bundle.association = association;
        bundle.associationSet = associationSet;
        bundle.sourcePropertyNames = null;
        bundle.targetPropertyNames = null;
        MashServiceRegistry.addAssociationBundle(_service, schema, association, bundle);
    }

    /**
     * Creates an cross-service association together with the resulting
     * association set and navigation property definition. For the target side
     * the key structure of the entity is used. 
     * 
     * @param sourceEntitySetName entity set name
     * @param sourceEntityTypeName entity type name
     * @param sourceNavigationPropertyName navigation property name at source entity type
     * @param sourceMultiplicity multiplicity at entity set
     * @param sourcePropertyNames set of property names identifying the source entity type
     * @param targetEntitySetName entity set name
     * @param targetEntityTypeName entity type name
     * @param targetMultiplicity multiplicity at entity set
     * @throws ODataException
     */
    public void createCrossServiceAssociation(Schema schema, 
    			EntityContainer container, String sourceEntitySetName, 
    			String sourceEntityTypeName, String sourceNavigationPropertyName, 
    			EdmMultiplicity sourceMultiplicity, List<String> sourcePropertyNames, 
    			String targetEntitySetName, String targetEntityTypeName, 
    			EdmMultiplicity targetMultiplicity) throws ODataException 
    {
        // create names
        String associationName = sourceEntityTypeName + "_2_" + targetEntityTypeName;
        // Same naming scheme as the key-only overload, so this call and that one clash for the
        // same type pair.
        String associationSetName = associationName + "_SET";
        String sourceRoleName = "FROM_" + sourceEntityTypeName + "_TO_" + targetEntityTypeName;
        String targetRoleName = "FROM_" + targetEntityTypeName + "_TO_" + sourceEntityTypeName;

        // add association
        Association association = addAssociation(schema, 
        							associationName, sourceEntityTypeName, 
        							sourceRoleName, sourceMultiplicity, sourcePropertyNames, 
        							targetEntityTypeName, targetRoleName, 
        							targetMultiplicity, null);

        // add navigation property
        addNavigationProperty(schema, sourceEntityTypeName, sourceNavigationPropertyName, 
        			associationName, sourceRoleName, targetRoleName);

        // add property name to registry
        MashServiceRegistry.addCrossServiceNavigationPropertyName(
        			_service, schema, sourceEntityTypeName, sourceNavigationPropertyName);

        // add association set
        AssociationSet associationSet = addAssociationSet(schema, 
        								container, associationSetName, associationName, 
            							sourceEntitySetName, sourceRoleName, 
            							targetEntitySetName, targetRoleName);

        // add association bundle to registry. the bundle contains all
        // necessary information to traverse a link using a navigation property
        MashServiceRegistry.AssociationBundle bundle = new MashServiceRegistry.AssociationBundle();
        bundle.association = association;
        bundle.associationSet = associationSet;
        // The source side is joined on the given properties, and the target side on its key
        // because targetPropertyNames is null.
        bundle.sourcePropertyNames = sourcePropertyNames;
        bundle.targetPropertyNames = null;
        MashServiceRegistry.addAssociationBundle(
        				_service, schema, association, bundle);
    }

    /**
     * Creates an cross-service association together with the resulting
     * association set and navigation property definition. For the source side
     * the key structure of the entity is used. 
     * 
     * @param sourceEntitySetName entity set name
     * @param sourceEntityTypeName entity type name
     * @param sourceNavigationPropertyName navigation property name at source entity type
     * @param sourceMultiplicity multiplicity at entity set
     * @param targetEntitySetName entity set name
     * @param targetEntityTypeName entity type name
     * @param targetMultiplicity multiplicity at entity set
     * @param targetPropertyNames set of property names identifying the target entity type
     * @throws ODataException
     */
    public void createCrossServiceAssociation(Schema schema, EntityContainer container, 
    		String sourceEntitySetName, String sourceEntityTypeName, String sourceNavigationPropertyName, EdmMultiplicity sourceMultiplicity,
    		String targetEntitySetName, String targetEntityTypeName, EdmMultiplicity targetMultiplicity, List<String> targetPropertyNames) throws ODataException 
    {
        // create names
        String associationName = sourceEntityTypeName + "_2_" + targetEntityTypeName;
        // Same naming scheme as the other overloads, so only one association per source/target
        // type pair can exist in a schema.
        String associationSetName = associationName + "_SET";
        String sourceRoleName = "FROM_" + sourceEntityTypeName + "_TO_" + targetEntityTypeName;
        String targetRoleName = "FROM_" + targetEntityTypeName + "_TO_" + sourceEntityTypeName;

        // add association
        Association association = addAssociation(schema, 
        							associationName, sourceEntityTypeName, 
        							sourceRoleName, sourceMultiplicity, null, 
            						targetEntityTypeName, targetRoleName, 
            						targetMultiplicity, targetPropertyNames);

        // add navigation property
        addNavigationProperty(schema, sourceEntityTypeName, sourceNavigationPropertyName, 
        								associationName, sourceRoleName, targetRoleName);

        // add property name to registry
        MashServiceRegistry.addCrossServiceNavigationPropertyName(
        			_service, schema, sourceEntityTypeName, sourceNavigationPropertyName);

        // add association set
        AssociationSet associationSet = addAssociationSet(schema, 
                            container, associationSetName, 
                            associationName, sourceEntitySetName, sourceRoleName, 
                            targetEntitySetName, targetRoleName);

        // add association bundle to registry. the bundle contains all
        // necessary information to traverse a link using a navigation property
        MashServiceRegistry.AssociationBundle bundle = new MashServiceRegistry.AssociationBundle();
        bundle.association = association;
        bundle.associationSet = associationSet;
        bundle.sourcePropertyNames = null;
        // The target side is joined on the given properties, and the source side on its key
        // because sourcePropertyNames is null.
        bundle.targetPropertyNames = targetPropertyNames;
        MashServiceRegistry.addAssociationBundle(_service, schema, association, bundle);
    }

    //////////////////////////////////////////////////////////////////////////
	// helpers
	//////////////////////////////////////////////////////////////////////////
	
	private EntityContainer getEntityContainer(List<Schema> schemas, String name) {
        // A null name picks the first container flagged as default. Otherwise the first container
        // whose name equals it is chosen. A schema with a null container list ends the search with
        // null.
        if (schemas == null) return null;

        for (Schema schema : schemas) {
            List<EntityContainer> entityContainers = schema.getEntityContainers();
            if (entityContainers == null)
            {
                return null;
            }

            for (EntityContainer entityContainer : entityContainers)
            {
                // The default-container test comes first, so a null name never reaches
                // getName().equals.
                if ((entityContainer.isDefaultEntityContainer() && name == null)
                	|| entityContainer.getName().equals(name))
                {
                    return entityContainer;
                }
            }
        }
        return null;
    }

	/**
	 * Adds a copy of a backend entity set to targetContainer. The name must not exist there yet.
	 * The copy's entity type keeps its local name but moves to targetSchema's namespace, and the
	 * registry records service as the backend that serves the new set.
	 */
	private void includeEntitySet(Schema targetSchema, EntityContainer targetContainer, IServiceInfo service, EntitySet sourceSet)	throws ODataException 
	{
        // check entity name duplicates
        List<EntitySet> targetEntitySets = targetContainer.getEntitySets();
        if (targetEntitySets != null)
        {
            for (EntitySet set : targetEntitySets)
                if (set.getName().equals(sourceSet.getName())) 
                	throw new ODataException("entity set " + sourceSet.getName() + " already defined");
        }
        else
        {
            // A fresh list is not attached to the container yet. It only takes effect through
            // setEntitySets below, so that call must stay.
            targetEntitySets = new ArrayList<EntitySet>();
        }

        // clone entity set and rename and append
        EntitySet newSet = clone(sourceSet);
        // Example: backend type "B.Order" with target namespace "M" becomes "M.Order". The type
        // must be copied into targetSchema under the same name for the reference to resolve.
        newSet.setEntityType(
        		new FullQualifiedName(targetSchema.getNamespace(), newSet.getEntityType().getName()));
        targetEntitySets.add(newSet);

        // save
        targetContainer.setEntitySets(targetEntitySets);
        
        // register the originating service for this entity set
        MashServiceRegistry.setTargetService(_service, targetSchema, targetContainer, newSet, service);
    }

	/**
	 * Adds a copy of a backend function import under a name not yet used in targetContainer. The
	 * registry records service as the backend that executes it.
	 */
	private void includeFunctionImport(Schema targetSchema, EntityContainer targetContainer, IServiceInfo service, FunctionImport sourceFunctionImport)	throws ODataException 
	{
        // check function import name duplicates
        List<FunctionImport> functionImports = targetContainer.getFunctionImports();
        if (functionImports != null)
        {
            for (FunctionImport functionImport : functionImports)
                if (functionImport.getName().equals(sourceFunctionImport.getName())) 
                	throw new ODataException("function import " + sourceFunctionImport.getName() + " already defined");
        }
        else
        {
            functionImports = new ArrayList<FunctionImport>();
        }

        // clone function import and append
        FunctionImport newFunctionImport = clone(sourceFunctionImport);
        // The return type was rebuilt by clone(ReturnType), so renaming it here leaves the
        // backend's return type unchanged. Imports without a return type keep none, and Edm simple
        // return types keep their namespace.
        if (newFunctionImport.getReturnType() != null
        		&& !EdmSimpleType.EDM_NAMESPACE.equals(newFunctionImport.getReturnType().getTypeName().getNamespace()))
        	newFunctionImport.getReturnType().setTypeName(
        		new FullQualifiedName(
        				targetSchema.getNamespace(), 
        				newFunctionImport.getReturnType().getTypeName().getName()));
        functionImports.add(newFunctionImport);

        // save
        targetContainer.setFunctionImports(functionImports);
        
        // register the originating service for this function import
        MashServiceRegistry.setTargetService(_service, targetSchema, targetContainer, newFunctionImport, service);
    }

	/**
	 * Adds a copy of a backend association set under a name not yet used in targetContainer. The
	 * end entity set names and roles are carried over unchanged, so the backend's entity sets must
	 * be included under the same names.
	 */
	private void includeAssociationSet(
			Schema targetSchema, EntityContainer targetContainer, IServiceInfo service, 
			AssociationSet sourceSet) throws ODataException 
	{
        // check association set name duplicates
        List<AssociationSet> sets = targetContainer.getAssociationSets();
        if (sets != null)
        {
            for (AssociationSet set : sets)
                if (set.getName().equals(sourceSet.getName())) 
                	throw new ODataException(
                			"association set " + sourceSet.getName() + " already defined");
        }
        else
        {
        	sets = new ArrayList<AssociationSet>();
        }

        // clone and rename and append
        AssociationSet newSet = clone(sourceSet);
        // Only the association reference moves to targetSchema's namespace. The association itself
        // must be copied into that schema under the same name.
        newSet.setAssociation(
        		new FullQualifiedName(targetSchema.getNamespace(), newSet.getAssociation().getName()));
        sets.add(newSet);

        // save
        targetContainer.setAssociationSets(sets);
    }

	/**
	 * Adds a copy of a backend entity type under a name not yet used in targetSchema. References
	 * from the copy to associations and complex types are moved to targetSchema's namespace with
	 * their local names kept.
	 */
	private void includeEntityType(Schema targetSchema, IServiceInfo service, EntityType sourceType) throws ODataException 
	{
        // check entity type name duplicate
    	List<EntityType> types = targetSchema.getEntityTypes();
        if (types != null)
        {
            for (EntityType type : types)
                if (type.getName().equals(sourceType.getName())) 
                	throw new ODataException("entity type " + sourceType.getName() + " already defined");
        }
        else
        {
            types = new ArrayList<EntityType>();
        }

        // clone and rename and append
        EntityType newType = clone(sourceType);
        // The navigation properties were rebuilt by cloneNavigationProperties, so setRelationship
        // changes only the copy. Each relationship must name an association that is also copied
        // into targetSchema.
        if (newType.getNavigationProperties() != null)
        {
            for (NavigationProperty property : newType.getNavigationProperties())
        		property.setRelationship(
        				new FullQualifiedName(
        						targetSchema.getNamespace(), property.getRelationship().getName()));
        }
        if (newType.getProperties() != null)
        {
        	for (Property property : newType.getProperties())
        	{
        		// Only complex properties carry a type reference that needs moving. Simple
        		// properties keep their EDM simple type.
        		if (property instanceof ComplexProperty)
        			((ComplexProperty)property).setType(
        				new FullQualifiedName(
                				targetSchema.getNamespace(), ((ComplexProperty)property).getType().getName()));
        	}
        }
        types.add(newType);

        // save
        targetSchema.setEntityTypes(types);
    }

	/**
	 * Adds a copy of a backend complex type under a name not yet used in targetSchema. Nested
	 * complex property types move to targetSchema's namespace, so they must be copied too.
	 */
	private void includeComplexType(Schema targetSchema, IServiceInfo service, ComplexType sourceType) throws ODataException 
	{
        // check complex type name duplicate
        List<ComplexType> types = targetSchema.getComplexTypes();
        if (types != null)
        {
            for (ComplexType type : types)
                if (type.getName().equals(sourceType.getName())) 
                	throw new ODataException("complex type " + sourceType.getName() + " already defined");
        }
        else
        {
        	types = new ArrayList<ComplexType>();
        }

        // clone and rename and append
        ComplexType newType = clone(sourceType);
        if (newType.getProperties() != null)
        {
        	for (Property property : newType.getProperties())
        	{
        		if (property instanceof ComplexProperty)
        			((ComplexProperty)property).setType(
            				new FullQualifiedName(
                    				targetSchema.getNamespace(), ((ComplexProperty)property).getType().getName()));
        	}
        }
        types.add(newType);

        // save
        targetSchema.setComplexTypes(types);
    }

	/**
	 * Adds a copy of a backend association under a name not yet used in targetSchema. Both end
	 * types are repointed to targetSchema's namespace with their local names kept.
	 */
	private void includeAssociation(Schema targetSchema, IServiceInfo service, Association sourceAssociation) throws ODataException 
	{
        // check association name duplicate
    	List<Association> associations = targetSchema.getAssociations();
        if (associations != null)
        {
            for (Association type : associations)
                if (type.getName().equals(sourceAssociation.getName())) 
                	throw new ODataException("association " + sourceAssociation.getName() + " already defined");
        }
        else
        {
        	associations = new ArrayList<Association>();
        }

        // clone and rename and append
        Association newAssociation = clone(sourceAssociation);
        newAssociation.getEnd1().setType(
        		new FullQualifiedName(
        				targetSchema.getNamespace(), newAssociation.getEnd1().getType().getName()));
        newAssociation.getEnd2().setType(
        		new FullQualifiedName(
        				targetSchema.getNamespace(), newAssociation.getEnd2().getType().getName()));
        associations.add(newAssociation);

        // save
        targetSchema.setAssociations(associations);
    }

	/**
	 * Builds and appends an association with end1 as source and end2 as target, both typed in
	 * schema's namespace. Each side is joined on the given property names or, when its list is
	 * null, on its entity key. Every check runs before the association is appended, so a throw
	 * leaves schema unchanged.
	 */
	private Association addAssociation(Schema schema, 
			String associationName, 
			String sourceEntityTypeName, String sourceRoleName, EdmMultiplicity sourceMultiplicity, List<String> sourcePropertyNames, 
			String targetEntityTypeName, String targetRoleName, EdmMultiplicity targetMultiplicity, List<String> targetPropertyNames) throws ODataException 
	{
        // check association name duplicate
    	List<Association> associations = schema.getAssociations();
        if (associations != null)
        {
            for (Association association: associations)
                if (association.getName().equals(associationName)) 
                	throw new ODataException("association " + associationName + " already defined");
        }
        else
        {
        	associations = new ArrayList<Association>();
        }

        // creat a new association
        Association association = new Association();

        // set name
        association.setName(associationName);

        // set the 1st end
        AssociationEnd end1 = new AssociationEnd();
        // Both end types use schema's namespace, so both entity types must already be defined in
        // this schema. The lookup below enforces this.
        end1.setType(new FullQualifiedName(schema.getNamespace(), sourceEntityTypeName));
        end1.setMultiplicity(sourceMultiplicity);
        end1.setRole(sourceRoleName);
        association.setEnd1(end1);

        // set the 2nd end
        AssociationEnd end2 = new AssociationEnd();
        end2.setType(new FullQualifiedName(schema.getNamespace(), targetEntityTypeName));
        end2.setMultiplicity(targetMultiplicity);
        end2.setRole(targetRoleName);
        association.setEnd2(end2);

        // get the entity type definitions for 1st and 2nd ends
        EntityType type1 = getEntityType(schema, sourceEntityTypeName);
        // These checks come after the ends are built but before anything is appended, so the ends
        // are simply dropped on failure.
        if (type1 == null) 
        	throw new ODataException("entity type " + sourceEntityTypeName + " not defined");

        EntityType type2 = getEntityType(schema, targetEntityTypeName);
        if (type2 == null) 
        	throw new ODataException("entity type " + targetEntityTypeName + " not defined");

        // create lists of property references
        List<PropertyRef> sourceRefs;
        // With no names given, the key's PropertyRef list is used as it stands. An entity type
        // without a key cannot be joined this way and throws.
        if (sourcePropertyNames == null)
        {
        	Key key = type1.getKey();
        	if (key == null)
        		throw new ODataException("entity type " + sourceEntityTypeName + " has no key properties");
        	sourceRefs = key.getKeys();
        }
        else
        {
            // References follow the order of the given names. Pairing with the other side is by
            // position, so the order must line up with that side's key or list.
            sourceRefs = new ArrayList<PropertyRef>();
            for (String propertyName : sourcePropertyNames)
            {
                PropertyRef ref = new PropertyRef();
                ref.setName(propertyName);
                sourceRefs.add(ref);

            }
        }
        List<PropertyRef> targetRefs;
        if (targetPropertyNames == null)
        {
        	Key key = type2.getKey();
        	if (key == null)
        		throw new ODataException("entity type " + targetEntityTypeName + " has no key properties");
        	targetRefs = key.getKeys();
        }
        else
        {
        	targetRefs = new ArrayList<PropertyRef>();
            for (String propertyName : targetPropertyNames)
            {
                PropertyRef ref = new PropertyRef();
                ref.setName(propertyName);
                targetRefs.add(ref);
            }
        }

        // compare property structure of both sides
        if (!ComparePropertyStructures(type1, sourceRefs, type2, targetRefs))
        	throw new ODataException("entity types " + sourceEntityTypeName + " and " + targetEntityTypeName + " have different property structure");

        // create a new referential constraint
        ReferentialConstraint r = new ReferentialConstraint();

        // principal (source) role
        ReferentialConstraintRole role1 = new ReferentialConstraintRole();
        // The source side is the principal and the target side the dependent of the referential
        // constraint.
        role1.setRole(sourceRoleName);
        role1.setPropertyRefs(sourceRefs);
        r.setPrincipal(role1);

        // dependent (target) role
        ReferentialConstraintRole role2 = new ReferentialConstraintRole();
        role2.setRole(targetRoleName);
        role2.setPropertyRefs(targetRefs);
        r.setDependent(role2);

        // set the referential constraint
        association.setReferentialConstraint(r);

        // append to schema
        associations.add(association);

        // save
        schema.setAssociations(associations);

        return association;
    }

	/**
	 * Searches only the given schema, ignoring namespaces of other schemas. It returns the first
	 * type with that exact name, or null.
	 */
	private EntityType getEntityType(Schema schema, String entityTypeName) throws ODataException 
	{
        // get the entity type definition within the available schema
    	List<EntityType> types = schema.getEntityTypes();
        if (types == null) return null;
        
        for (EntityType type : types) 
        	if (type.getName().equals(entityTypeName))	return type;

        return null;
    }

	/**
	 * Checks that two reference lists can be joined position by position: equal length, and each
	 * pair naming simple properties of the same EDM simple type. Property names may differ; e.g.
	 * (Id: Int32) against (CustomerId: Int32) passes, while Int32 against String fails.
	 */
	private boolean ComparePropertyStructures(
			EntityType type1, List<PropertyRef> key1, 
			EntityType type2, List<PropertyRef> key2)
	{
		if (key1 == null && key2 == null) return true;
		if (key1 == null || key2 == null) return false;
		// Lists of different length cannot be paired, e.g. a two-part key against a single
		// property.
		if (key1.size() != key2.size()) return false;
		
		for (int i = 0; i < key1.size(); i++)
		{
			// get the key references
			PropertyRef ref1 = key1.get(i);
			PropertyRef ref2 = key2.get(i);
			
			// get the key names
			String name1 = ref1.getName();
			String name2 = ref2.getName();
			
			// get the properties
			Property property1 = getProperty(type1, name1);
			Property property2 = getProperty(type2, name2);
			
			// check whether the property is simple
			if (!(property1 instanceof SimpleProperty) || !(property2 instanceof SimpleProperty))
				return false;
			// A name that is missing from its type gives null from getProperty, fails the
			// instanceof test above and so returns false, as does a complex property.
			if (((SimpleProperty)property1).getType().compareTo(
					((SimpleProperty)property2).getType()) != 0)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the first property with that exact name, or null when none matches.
	 */
	private Property getProperty(ComplexType type, String name)
	{
		for (Property p : type.getProperties())
			if (p.getName().equals(name)) return p;
		
		return null;
	}
	
	/**
	 * Adds a navigation property from the source role to the target role on the first entity type
	 * named sourceEntityTypeName. The name is checked only against existing navigation properties.
	 * A missing type throws.
	 */
	private void addNavigationProperty(Schema schema, String sourceEntityTypeName, 
			String sourceNavigationPropertyName, String associationName, String sourceRoleName, 
			String targetRoleName) throws ODataException 
	{
        List<EntityType> types = schema.getEntityTypes();
        if (types == null) 
        	throw new ODataException("entity type " + sourceEntityTypeName + " not defined");
        
        for (EntityType type : types)
        {
            // identifize source entity type to add navigation property
            if (type.getName().equals(sourceEntityTypeName))
            {
                List<NavigationProperty> properties = type.getNavigationProperties();
                if (properties != null)
                {
                    // check navigation property duplicates
                    for (NavigationProperty property : properties)
                        if (property.getName().equals(sourceNavigationPropertyName)) 
                        	throw new ODataException(
                        			"entity type " + sourceEntityTypeName + 
                        			" has already a property named " + sourceNavigationPropertyName);
                }
                else
                {
                	properties = new ArrayList<NavigationProperty>();
                }

                // create a new navigation property
                NavigationProperty property = new NavigationProperty();

                // FromRole and ToRole must equal the role names set on the association ends, and
                // the relationship must name that association in schema's namespace.
                property.setName(sourceNavigationPropertyName);
                property.setFromRole(sourceRoleName);
                property.setToRole(targetRoleName);
                property.setRelationship(
                		new FullQualifiedName(schema.getNamespace(), associationName));

                // append to entity type
                properties.add(property);
                
                // save
                type.setNavigationProperties(properties);
                
                return;
            }
        }
        
        throw new ODataException(
        		"entity type " + sourceEntityTypeName + " not defined");
    }

	/**
	 * Builds and appends an association set under a name not yet used in container. Its
	 * association reference is in schema's namespace.
	 */
	private AssociationSet addAssociationSet(
				Schema schema, EntityContainer container, 
				String associationSetName, String associationName, 
				String sourceEntitySetName, String sourceRoleName, 
				String targetEntitySetName, String targetRoleName) throws ODataException 
	{
        // check association set name duplicate
        List<AssociationSet> sets = container.getAssociationSets();
        if (sets != null)
        {
            for (AssociationSet set : sets)
                if (set.getName().equals(associationSetName)) 
                	throw new ODataException(
                			"association set " + associationSetName + " already defined");
        }
        else
        {
        	sets = new ArrayList<AssociationSet>();
        }

        // create a new association set
        AssociationSet set = new AssociationSet();
        set.setName(associationSetName);
        set.setAssociation(
        		new FullQualifiedName(schema.getNamespace(), associationName));

        // add the 1st end
        AssociationSetEnd end1 = new AssociationSetEnd();
        // Ends follow the association: end1 is the source entity set with the source role and end2
        // the target set with the target role. Role names must match the association's ends
        // exactly.
        end1.setEntitySet(sourceEntitySetName);
        end1.setRole(sourceRoleName);
        set.setEnd1(end1);

        // add the 2nd end
        AssociationSetEnd end2 = new AssociationSetEnd();
        end2.setEntitySet(targetEntitySetName);
        end2.setRole(targetRoleName);
        set.setEnd2(end2);

        // append to container
        sets.add(set);

        // save
        container.setAssociationSets(sets);

        return set;
    }

	/**
	 * Builds a new EntitySet so that setEntityType in includeEntitySet replaces the reference only
	 * on the copy.
	 */
	private EntitySet clone(EntitySet set)
    {
        if (set == null) return null;

        EntitySet newSet = new EntitySet();
        newSet.setAnnotationAttributes(set.getAnnotationAttributes());
        newSet.setAnnotationElements(set.getAnnotationElements());
        newSet.setDocumentation(set.getDocumentation());
        newSet.setEntityType(set.getEntityType());
        newSet.setMapping(set.getMapping());
        newSet.setName(set.getName());
        return newSet;
    }

	/**
	 * Rebuilds the import and its return type. Parameters are passed on through the setter without
	 * being rebuilt.
	 */
	private FunctionImport clone(FunctionImport functionImport)
    {
        if (functionImport == null) return null;

        FunctionImport newFunctionImport = new FunctionImport();
        newFunctionImport.setAnnotationAttributes(functionImport.getAnnotationAttributes());
        newFunctionImport.setAnnotationElements(functionImport.getAnnotationElements());
        newFunctionImport.setDocumentation(functionImport.getDocumentation());
        newFunctionImport.setEntitySet(functionImport.getEntitySet());
        newFunctionImport.setHttpMethod(functionImport.getHttpMethod());
        newFunctionImport.setMapping(functionImport.getMapping());
        newFunctionImport.setName(functionImport.getName());
        newFunctionImport.setParameters(functionImport.getParameters());
        // The return type is rebuilt because includeFunctionImport renames its type name.
        newFunctionImport.setReturnType(clone(functionImport.getReturnType()));
        return newFunctionImport;
    }

	/**
	 * Returns null for a null input, so imports without a return type stay without one.
	 */
	private ReturnType clone(ReturnType type)
    {
        if (type == null) return null;

        ReturnType newType = new ReturnType();
        newType.setMultiplicity(type.getMultiplicity());
        newType.setTypeName(type.getTypeName());
        return newType;
    }

    /**
     * Rebuilds the set and both ends, so setAssociation in includeAssociationSet changes only the
     * copy.
     */
    private AssociationSet clone(AssociationSet set)
    {
        if (set == null) return null;

        AssociationSet newSet = new AssociationSet();
        newSet.setAnnotationAttributes(set.getAnnotationAttributes());
        newSet.setAnnotationElements(set.getAnnotationElements());
        newSet.setAssociation(set.getAssociation());
        newSet.setDocumentation(set.getDocumentation());
        newSet.setEnd1(clone(set.getEnd1()));
        newSet.setEnd2(clone(set.getEnd2()));
        newSet.setName(set.getName());
        return newSet;
    }

    private AssociationSetEnd clone(AssociationSetEnd setEnd)
    {
        if (setEnd == null) return null;

        AssociationSetEnd newSetEnd = new AssociationSetEnd();
        newSetEnd.setAnnotationAttributes(setEnd.getAnnotationAttributes());
        newSetEnd.setAnnotationElements(setEnd.getAnnotationElements());
        newSetEnd.setDocumentation(setEnd.getDocumentation());
        newSetEnd.setEntitySet(setEnd.getEntitySet());
        newSetEnd.setRole(setEnd.getRole());
        return newSetEnd;
    }

    /**
     * Rebuilds the type together with its property and navigation property lists. Those are the
     * parts includeEntityType rewrites. The key is passed on through the setter without being
     * rebuilt.
     */
    private EntityType clone(EntityType type)
    {
        if (type == null) return null;

        EntityType newType = new EntityType();
        newType.setAbstract(type.isAbstract());
        newType.setAnnotationAttributes(type.getAnnotationAttributes());
        newType.setAnnotationElements(type.getAnnotationElements());
        newType.setBaseType(type.getBaseType());
        newType.setCustomizableFeedMappings(type.getCustomizableFeedMappings());
        newType.setDocumentation(type.getDocumentation());
        newType.setHasStream(type.isHasStream());
        newType.setKey(type.getKey());
        newType.setMapping(type.getMapping());
        newType.setName(type.getName());
        // A null list stays null, and the include methods test for that before iterating.
        newType.setNavigationProperties(cloneNavigationProperties(type.getNavigationProperties()));
        newType.setProperties(cloneProperties(type.getProperties()));
        return newType;
    }

    private ComplexType clone(ComplexType type)
    {
        if (type == null) return null;

        ComplexType newType = new ComplexType();
        newType.setAbstract(type.isAbstract());
        newType.setAnnotationAttributes(type.getAnnotationAttributes());
        newType.setAnnotationElements(type.getAnnotationElements());
        newType.setBaseType(type.getBaseType());
        newType.setDocumentation(type.getDocumentation());
        newType.setMapping(type.getMapping());
        newType.setName(type.getName());
        newType.setProperties(cloneProperties(type.getProperties()));
        return newType;
    }

    private Association clone(Association association)
    {
        if (association == null) return null;

        Association newAssociation = new Association();
        newAssociation.setAnnotationAttributes(association.getAnnotationAttributes());
        newAssociation.setAnnotationElements(association.getAnnotationElements());
        newAssociation.setDocumentation(association.getDocumentation());
        newAssociation.setEnd1(clone(association.getEnd1()));
        newAssociation.setEnd2(clone(association.getEnd2()));
        newAssociation.setName(association.getName());
        newAssociation.setReferentialConstraint(association.getReferentialConstraint());
        return newAssociation;
    }

    /**
     * Rebuilds the end, so setType in includeAssociation changes only the copy.
     */
    private AssociationEnd clone(AssociationEnd end)
    {
        if (end == null) return null;

        AssociationEnd newEnd = new AssociationEnd();
        newEnd.setAnnotationAttributes(end.getAnnotationAttributes());
        newEnd.setAnnotationElements(end.getAnnotationElements());
        newEnd.setDocumentation(end.getDocumentation());
        newEnd.setMultiplicity(end.getMultiplicity());
        newEnd.setOnDelete(end.getOnDelete());
        newEnd.setRole(end.getRole());
        newEnd.setType(end.getType());
        return newEnd;
    }

    private List<NavigationProperty> cloneNavigationProperties(List<NavigationProperty> properties)
    {
        if (properties == null) return null;

        List<NavigationProperty> newProperties = new ArrayList<NavigationProperty>();
        for (NavigationProperty property: properties)
            newProperties.add(clone(property));

        return newProperties;
    }

    private List<Property> cloneProperties(List<Property> properties)
    {
        if (properties == null) return null;

        List<Property> newProperties = new ArrayList<Property>();
        for (Property property : properties)
            newProperties.add(clone(property));

        return newProperties;
    }

    private NavigationProperty clone(NavigationProperty property) {
        if (property == null)	return null;

        NavigationProperty newProperty = new NavigationProperty();
        newProperty.setAnnotationAttributes(property.getAnnotationAttributes());
        newProperty.setAnnotationElements(property.getAnnotationElements());
        newProperty.setDocumentation(property.getDocumentation());
        newProperty.setFromRole(property.getFromRole());
        newProperty.setMapping(property.getMapping());
        newProperty.setName(property.getName());
        newProperty.setRelationship(property.getRelationship());
        newProperty.setToRole(property.getToRole());
        return newProperty;
    }

    /**
     * Anything that is not a ComplexProperty must be a SimpleProperty; any other Property subclass
     * makes the cast throw ClassCastException.
     */
    private Property clone(Property property) {
        if (property == null)	return null;

        Property newProperty;

        if (property instanceof ComplexProperty)
        {
            ComplexProperty complexProperty = new ComplexProperty();
            complexProperty.setType(((ComplexProperty)property).getType());
            newProperty = complexProperty;
        }
        else
        {
            SimpleProperty simpleProperty = new SimpleProperty();
            simpleProperty.setType(((SimpleProperty)property).getType());
            newProperty = simpleProperty;
        }

        newProperty.setAnnotationAttributes(property.getAnnotationAttributes());
        newProperty.setAnnotationElements(property.getAnnotationElements());
        newProperty.setCustomizableFeedMappings(property.getCustomizableFeedMappings());
        newProperty.setDocumentation(property.getDocumentation());
        newProperty.setFacets(property.getFacets());
        newProperty.setMapping(property.getMapping());
        newProperty.setMimeType(property.getMimeType());
        newProperty.setName(property.getName());
        return newProperty;
    }

    //////////////////////////////////////////////////////////////////////////
  	// helper methods
  	//////////////////////////////////////////////////////////////////////////
    
    private EdmProvider getEdmProvider(IServiceInfo service) throws ODataException 
    {
        // One provider is created per backend service key and reused by every later include for
        // that service.
        String serviceKey = getServiceKey(service);
        if (_edmProvidersByServiceKey.containsKey(serviceKey))
            return _edmProvidersByServiceKey.get(serviceKey);

        // determine model provider to use
        EdmProvider edmProvider = createEdmProvider(service);
        _edmProvidersByServiceKey.put(serviceKey, edmProvider);

        return edmProvider;
    }

    /**
     * The provider is built with this instance's OData context, not one belonging to the backend
     * service.
     */
    private EdmProvider createEdmProvider(IServiceInfo service) throws TechnicalException {
    	return ProviderFactory.getModelProvider(
                				service.getNamespace(), 
                				service.getServiceName(), 
                				service.getVersion(), 
                				_context);
    }
    
    /**
     * Example: namespace "ns", name "svc", version 2 gives "ns~svc~2". Services differing only in
     * version get separate providers.
     */
    private String getServiceKey(IServiceInfo service) {
        return service.getNamespace() + "~" + service.getServiceName() + 
                    "~" + Integer.toString(service.getVersion());
    }
    
	//////////////////////////////////////////////////////////////////////////
	// inherited methods
	//////////////////////////////////////////////////////////////////////////
	
	@Override
    public List<AliasInfo> getAliasInfos() throws ODataException 
    {
        // Returns null when getSchemas() gives null, and an empty list when no schema has an
        // alias. Schemas without an alias are skipped.
        List<AliasInfo> aliasInfos = new ArrayList<AliasInfo>();

        List<Schema> schemas = this.getSchemas();
        if (schemas == null) return null;

        for (Schema schema : schemas) 
        	if (schema.getAlias() != null)
        		aliasInfos.add(new AliasInfo().setAlias(schema.getAlias()).setNamespace(schema.getNamespace()));

        return aliasInfos;
    }
	
	public abstract HashMap<String, String> getBackendVersion() throws ODataException;
}
