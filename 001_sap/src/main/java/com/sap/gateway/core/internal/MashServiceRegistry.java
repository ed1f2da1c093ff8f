package com.sap.gateway.core.internal;

import com.sap.gateway.core.api.srvrepo.IServiceInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.olingo.odata2.api.edm.EdmAssociation;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmFunctionImport;
import org.apache.olingo.odata2.api.edm.provider.Association;
import org.apache.olingo.odata2.api.edm.provider.AssociationSet;
import org.apache.olingo.odata2.api.edm.provider.EntityContainer;
import org.apache.olingo.odata2.api.edm.provider.EntitySet;
import org.apache.olingo.odata2.api.edm.provider.FunctionImport;
import org.apache.olingo.odata2.api.edm.provider.Schema;

/**
 * Records, per composed (mash-up) service, the backend service of each included entity set and
 * function import, the cross-service associations and the cross-service navigation property names
 * of each entity type. The model provider fills it while it builds the model, the data provider
 * reads it to route requests. Entries are keyed by service namespace, name and version.
 */
public class MashServiceRegistry {
	/**
	 * All a cross-service link needs: the association, its set, and the properties it joins on.
	 * Null property names stand for the key of the entity type.
	 */
	public static class AssociationBundle {
		public Association    association;
		public AssociationSet associationSet;
		public List<String>   sourcePropertyNames;
		public List<String>   targetPropertyNames;
	}

	private static final Map<String, IServiceInfo>      entitySetServices                 = new ConcurrentHashMap<String, IServiceInfo>();
	private static final Map<String, IServiceInfo>      functionImportServices            = new ConcurrentHashMap<String, IServiceInfo>();
	private static final Map<String, AssociationBundle> associationBundles                = new ConcurrentHashMap<String, AssociationBundle>();
	private static final Map<String, HashSet<String>>   crossServiceNavigationPropertyNames = new ConcurrentHashMap<String, HashSet<String>>();

	public static void setTargetService(IServiceInfo service, Schema schema, EntityContainer container, EntitySet set,
			IServiceInfo targetService) {
		entitySetServices.put(getKey(service, container.getName(), set.getName()), targetService);
	}

	public static void setTargetService(IServiceInfo service, Schema schema, EntityContainer container,
			FunctionImport functionImport, IServiceInfo targetService) {
		functionImportServices.put(getKey(service, container.getName(), functionImport.getName()), targetService);
	}

	/**
	 * @return the backend service of the entity set, or null if the set is not included from one
	 */
	public static IServiceInfo getTargetService(IServiceInfo service, EdmEntitySet set) throws EdmException {
		return entitySetServices.get(getKey(service, set.getEntityContainer().getName(), set.getName()));
	}

	/**
	 * @return the backend service of the function import, or null if it is not included from one
	 */
	public static IServiceInfo getTargetService(IServiceInfo service, EdmFunctionImport functionImport)
			throws EdmException {
		return functionImportServices.get(getKey(service, functionImport.getEntityContainer().getName(),
				functionImport.getName()));
	}

	public static void addAssociationBundle(IServiceInfo service, Schema schema, Association association,
			AssociationBundle bundle) {
		associationBundles.put(getKey(service, schema.getNamespace(), association.getName()), bundle);
	}

	/**
	 * @return the bundle of a cross-service association, or null for an association inside the service
	 */
	public static AssociationBundle getAssociationBundle(IServiceInfo service, String namespace, String name) {
		return associationBundles.get(getKey(service, namespace, name));
	}

	public static void addCrossServiceNavigationPropertyName(IServiceInfo service, Schema schema,
			String entityTypeName, String navigationPropertyName) {
		crossServiceNavigationPropertyNames
				.computeIfAbsent(getKey(service, getEntityTypeKey(schema.getNamespace(), entityTypeName)),
						key -> new HashSet<String>())
				.add(navigationPropertyName);
	}

	/**
	 * @return the cross-service navigation property names of the entity type, or null if it has none
	 */
	public static HashSet<String> getCrossServiceNavigationPropertyNames(IServiceInfo service, String entityTypeKey) {
		return crossServiceNavigationPropertyNames.get(getKey(service, entityTypeKey));
	}

	public static String getEntityTypeKey(String namespace, String name) {
		return namespace + "." + name;
	}

	private static String getKey(IServiceInfo service, String... names) {
		return service.getNamespace() + "~" + service.getServiceName() + "~" + service.getVersion() + "/"
				+ String.join("/", names);
	}
}
