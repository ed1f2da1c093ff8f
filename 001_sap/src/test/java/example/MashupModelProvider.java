/*
 * Builds the MASHUP model lazily and only once. That model includes version 1 of the EXAMPLE/SHOP
 * service and links its products to categories across services. Later calls return the stored
 * list, and the last-modified time and backend version are constants.
 */
package example;

import com.sap.gateway.core.api.provider.model.AbstractModelProvider;
import com.sap.gateway.core.api.srvrepo.IServiceInfo;
import com.sap.gateway.core.api.srvrepo.ServiceRepositoryProviderFacade;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.olingo.odata2.api.edm.EdmMultiplicity;
import org.apache.olingo.odata2.api.edm.provider.EntityContainer;
import org.apache.olingo.odata2.api.edm.provider.Schema;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.api.processor.ODataContext;

/**
 * The example mash-up service: includes the service EXAMPLE/SHOP and adds the cross-service navigation
 * Product.InCategory from a product's CategoryId to its category.
 */
public class MashupModelProvider extends AbstractModelProvider {
	/**
	 * Null until the first getSchemas call; read and written only inside the synchronized getter.
	 */
	private List<Schema> schemas;

	public MashupModelProvider(IServiceInfo service, ODataContext context) {
		super(service, context);
	}

	@Override
	public synchronized List<Schema> getSchemas() throws ODataException {
		// Synchronized, so two first callers cannot both build and publish a schema list.
		if (schemas == null) {
			EntityContainer container = new EntityContainer().setName("MashupContainer").setDefaultEntityContainer(true);
			Schema schema = new Schema().setNamespace("MASHUP").setEntityContainers(List.of(container));
			includeService(schema, container, ServiceRepositoryProviderFacade.getService("EXAMPLE", "SHOP", 1));
			// Many products point to one category, matched through the product's CategoryId
			// against the category key.
			createCrossServiceAssociation(schema, container, "Products", "Product", "InCategory", EdmMultiplicity.MANY,
					List.of("CategoryId"), "Categories", "Category", EdmMultiplicity.ONE);
			schemas = List.of(schema);
		}
		return schemas;
	}

	@Override
	public Date getLastModified() {
		// A constant instant, so the model's last-modified time never changes between calls.
		return new Date(1700000000000L);
	}

	@Override
	public HashMap<String, String> getBackendVersion() {
		// A new empty map on each call.
		return new HashMap<String, String>();
	}
}
