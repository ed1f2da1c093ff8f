/*
 * Describes a fixed OData model as one unmodifiable schema list, built when the class loads and
 * returned to every caller. Static helpers build the simple properties, the Id key and the entity
 * sets in namespace SHOP while SCHEMAS is initialized. The set names, the Id key, CategoryId,
 * MimeType and the function import names must match what ShopDataProvider reads.
 */
package example;

import com.sap.gateway.core.api.provider.model.AbstractModelProvider;
import com.sap.gateway.core.api.srvrepo.IServiceInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.olingo.odata2.api.edm.EdmConcurrencyMode;
import org.apache.olingo.odata2.api.edm.EdmMultiplicity;
import org.apache.olingo.odata2.api.edm.EdmSimpleTypeKind;
import org.apache.olingo.odata2.api.edm.FullQualifiedName;
import org.apache.olingo.odata2.api.edm.provider.Association;
import org.apache.olingo.odata2.api.edm.provider.AssociationEnd;
import org.apache.olingo.odata2.api.edm.provider.AssociationSet;
import org.apache.olingo.odata2.api.edm.provider.AssociationSetEnd;
import org.apache.olingo.odata2.api.edm.provider.ComplexProperty;
import org.apache.olingo.odata2.api.edm.provider.ComplexType;
import org.apache.olingo.odata2.api.edm.provider.EntityContainer;
import org.apache.olingo.odata2.api.edm.provider.EntitySet;
import org.apache.olingo.odata2.api.edm.provider.EntityType;
import org.apache.olingo.odata2.api.edm.provider.Facets;
import org.apache.olingo.odata2.api.edm.provider.FunctionImport;
import org.apache.olingo.odata2.api.edm.provider.FunctionImportParameter;
import org.apache.olingo.odata2.api.edm.provider.Key;
import org.apache.olingo.odata2.api.edm.provider.Mapping;
import org.apache.olingo.odata2.api.edm.provider.NavigationProperty;
import org.apache.olingo.odata2.api.edm.provider.PropertyRef;
import org.apache.olingo.odata2.api.edm.provider.ReturnType;
import org.apache.olingo.odata2.api.edm.provider.Schema;
import org.apache.olingo.odata2.api.edm.provider.SimpleProperty;
import org.apache.olingo.odata2.api.processor.ODataContext;

/**
 * The example service's model, built once: Categories (integer key, ETag property Version) with their Products
 * (string key, complex property Details), Pictures (media entities), and the function imports ProductsByCategory
 * (a collection of products) and ProductCount (an Edm.Int32).
 */
public class ShopModelProvider extends AbstractModelProvider {
	/**
	 * A compile-time constant, so it can be used anywhere in the static initializer.
	 */
	private static final String NS = "SHOP";
	/**
	 * Must stay above SCHEMAS: static fields are initialized in textual order, and declaring it
	 * later would leave it null while the schema is built.
	 */
	private static final FullQualifiedName CATEGORY_PRODUCTS = new FullQualifiedName(NS, "Category_Products");
	/**
	 * Category's Version has concurrency mode Fixed, which makes it the ETag property. Picture has
	 * a stream and takes its media MIME type from MimeType. The role names Category and Products
	 * tie the navigation property, the association and the association set ends together, so all
	 * three must agree. ProductsByCategory is bound to the Products set and returns many products;
	 * ProductCount returns one Int32.
	 */
	private static final List<Schema> SCHEMAS = List.of(new Schema().setNamespace(NS)
			.setComplexTypes(List.of(new ComplexType().setName("Details")
					.setProperties(List.of(property("Color", EdmSimpleTypeKind.String), property("Weight", EdmSimpleTypeKind.Double)))))
			.setEntityTypes(List.of(
					new EntityType().setName("Category").setKey(key()).setProperties(List.of(property("Id", EdmSimpleTypeKind.Int32),
							property("Name", EdmSimpleTypeKind.String), property("Version", EdmSimpleTypeKind.Int32)
									.setFacets(new Facets().setConcurrencyMode(EdmConcurrencyMode.Fixed))))
							.setNavigationProperties(List.of(new NavigationProperty().setName("Products")
									.setRelationship(CATEGORY_PRODUCTS).setFromRole("Category").setToRole("Products"))),
					new EntityType().setName("Product").setKey(key()).setProperties(List.of(property("Id", EdmSimpleTypeKind.String),
							property("Name", EdmSimpleTypeKind.String), property("CategoryId", EdmSimpleTypeKind.Int32),
							new ComplexProperty().setName("Details").setType(new FullQualifiedName(NS, "Details")))),
					new EntityType().setName("Picture").setKey(key()).setHasStream(true)
							.setMapping(new Mapping().setMediaResourceMimeTypeKey("MimeType"))
							.setProperties(List.of(property("Id", EdmSimpleTypeKind.Int32), property("Title", EdmSimpleTypeKind.String),
									property("MimeType", EdmSimpleTypeKind.String)))))
			.setAssociations(List.of(new Association().setName(CATEGORY_PRODUCTS.getName())
					.setEnd1(new AssociationEnd().setType(new FullQualifiedName(NS, "Category")).setRole("Category")
							.setMultiplicity(EdmMultiplicity.ONE))
					.setEnd2(new AssociationEnd().setType(new FullQualifiedName(NS, "Product")).setRole("Products")
							.setMultiplicity(EdmMultiplicity.MANY))))
			.setEntityContainers(List.of(new EntityContainer().setName("ShopContainer").setDefaultEntityContainer(true)
					.setEntitySets(List.of(set("Categories", "Category"), set("Products", "Product"), set("Pictures", "Picture")))
					.setAssociationSets(List.of(new AssociationSet().setName("Category_Products_Set").setAssociation(CATEGORY_PRODUCTS)
							.setEnd1(new AssociationSetEnd().setEntitySet("Categories").setRole("Category"))
							.setEnd2(new AssociationSetEnd().setEntitySet("Products").setRole("Products"))))
					.setFunctionImports(List.of(
							new FunctionImport().setName("ProductsByCategory").setEntitySet("Products").setHttpMethod("GET")
									.setReturnType(new ReturnType().setTypeName(new FullQualifiedName(NS, "Product"))
											.setMultiplicity(EdmMultiplicity.MANY))
									.setParameters(List.of(new FunctionImportParameter().setName("CategoryId").setType(EdmSimpleTypeKind.Int32))),
							new FunctionImport().setName("ProductCount").setHttpMethod("GET").setReturnType(new ReturnType()
									.setTypeName(EdmSimpleTypeKind.Int32.getFullQualifiedName()).setMultiplicity(EdmMultiplicity.ONE)))))));

	public ShopModelProvider(IServiceInfo service, ODataContext context) {
		super(service, context);
	}

	/**
	 * The builder's setters return the property, so callers can chain facets onto it, as Version
	 * does.
	 */
	private static SimpleProperty property(String name, EdmSimpleTypeKind type) {
		return new SimpleProperty().setName(name).setType(type);
	}

	/**
	 * Each entity type is keyed by the one property Id.
	 */
	private static Key key() {
		return new Key().setKeys(List.of(new PropertyRef().setName("Id")));
	}

	/**
	 * Entity types are named within the SHOP namespace.
	 */
	private static EntitySet set(String name, String type) {
		return new EntitySet().setName(name).setEntityType(new FullQualifiedName(NS, type));
	}

	@Override
	public List<Schema> getSchemas() {
		// The same unmodifiable list on every call.
		return SCHEMAS;
	}

	@Override
	public Date getLastModified() {
		// A constant instant, so the model never appears changed.
		return new Date(1700000000000L);
	}

	@Override
	public HashMap<String, String> getBackendVersion() {
		// A new empty map on each call.
		return new HashMap<String, String>();
	}
}
