/*
 * Serves an OData shop service from static in-memory maps that every instance shares. DATA holds
 * each entity set as a TreeMap from the Id in string form to a property map, and MEDIA holds
 * picture bytes under the same Id strings. Each read, update, delete and media call first resolves
 * its target with find, which follows the last navigation segment when there is one. Entity sets
 * are paged by comparing Id strings against $skiptoken. Creates, updates and media uploads change
 * the shared maps in place.
 */
package example;

import com.sap.gateway.core.api.message.Message;
import com.sap.gateway.core.api.message.MessageContainer;
import com.sap.gateway.core.api.provider.data.BaseDataProvider;
import com.sap.gateway.core.api.provider.data.BaseDataProviderResponse;
import com.sap.gateway.core.api.provider.data.IDataProviderResponse;
import com.sap.gateway.core.api.srvrepo.IServiceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.olingo.odata2.api.commons.InlineCount;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.EntityProviderWriteProperties.ODataEntityProviderPropertiesBuilder;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.api.exception.ODataNotFoundException;
import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.KeyPredicate;
import org.apache.olingo.odata2.api.uri.NavigationSegment;
import org.apache.olingo.odata2.api.uri.UriInfo;
import org.apache.olingo.odata2.api.uri.info.DeleteUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetComplexPropertyUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetEntitySetUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetEntityUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetFunctionImportUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetMediaResourceUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetSimplePropertyUriInfo;
import org.apache.olingo.odata2.api.uri.info.PostUriInfo;
import org.apache.olingo.odata2.api.uri.info.PutMergePatchUriInfo;

/**
 * The example service's data, in memory and keyed by the Id of each entity: entity sets are read in pages of two
 * (with $skiptoken and $inlinecount), a category's Products by navigation, a create answers a message.
 */
public class ShopDataProvider extends BaseDataProvider {
	/**
	 * Entities per page; a set with more remaining rows than this gets a skip token.
	 */
	private static final int PAGE_SIZE = 2;
	/**
	 * Set name to entities sorted by the Id string, so "10" sorts before "2"; this order is what
	 * the skip-token paging relies on.
	 */
	private static final Map<String, TreeMap<String, Map<String, Object>>> DATA = new ConcurrentHashMap<>();
	/**
	 * Media bytes per picture Id string, kept apart from the Pictures entity maps.
	 */
	private static final Map<String, byte[]> MEDIA = new ConcurrentHashMap<>();

	static {
		// Seed data. Category Ids and product CategoryId values are both Integers, and the
		// navigation and ProductsByCategory filters match them with equals.
		put("Categories", "Id", 1, "Name", "Furniture", "Version", 1);
		put("Categories", "Id", 2, "Name", "Lamps", "Version", 1);
		put("Products", "Id", "P1", "Name", "Chair", "CategoryId", 1, "Details", entity("Color", "red", "Weight", 4.5));
		put("Products", "Id", "P2", "Name", "Table", "CategoryId", 1, "Details", entity("Color", "oak", "Weight", 20.0));
		put("Products", "Id", "P3", "Name", "Desk lamp", "CategoryId", 2, "Details", entity("Color", "black", "Weight", 1.2));
		// Pictures starts empty but must exist, because createEntityMedia and find read it without
		// a null check.
		DATA.put("Pictures", new TreeMap<>());
	}

	public ShopDataProvider(IServiceInfo service) {
		super(service);
	}

	/**
	 * Arguments alternate name and value. An odd count throws ArrayIndexOutOfBoundsException at
	 * the last name, and a non-String name throws ClassCastException.
	 */
	private static Map<String, Object> entity(Object... namesAndValues) {
		Map<String, Object> entity = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			entity.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return entity;
	}

	private static Map<String, Object> put(String set, Object... namesAndValues) {
		Map<String, Object> entity = entity(namesAndValues);
		// The key is the Id in string form, so Id 1 and Id "1" share a key and a later entity with
		// the same Id replaces the earlier one.
		DATA.computeIfAbsent(set, name -> new TreeMap<>()).put(String.valueOf(entity.get("Id")), entity);
		return entity;
	}

	/**
	 * Only the first key literal is used, which fits the single-property Id keys of the model. The
	 * literal is compared with the string keys, so category 2 is found under "2", and an absent Id
	 * throws ODataNotFoundException.
	 */
	private static Map<String, Object> find(EdmEntitySet set, List<KeyPredicate> keys) throws ODataException {
		Map<String, Object> entity = DATA.get(set.getName()).get(keys.get(0).getLiteral());
		if (entity == null) {
			throw new ODataNotFoundException(ODataNotFoundException.ENTITY);
		}
		return entity;
	}

	/**
	 * With navigation, the last segment supplies both the entity set and the key, e.g.
	 * Categories(1)/Products('P2') looks up P2 in Products; without navigation, the start set and
	 * its key are used.
	 */
	private static Map<String, Object> find(UriInfo uriInfo) throws ODataException {
		List<NavigationSegment> segments = uriInfo.getNavigationSegments();
		NavigationSegment last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
		return last == null ? find(uriInfo.getStartEntitySet(), uriInfo.getKeyPredicates())
				: find(last.getEntitySet(), last.getKeyPredicates());
	}

	private static BaseDataProviderResponse entityResponse(Map<String, Object> entity) {
		BaseDataProviderResponse response = new BaseDataProviderResponse();
		response.setResultEntity(entity);
		return response;
	}

	@Override
	public IDataProviderResponse readEntitySet(GetEntitySetUriInfo uriInfo, ODataContext context) throws ODataException {
		List<Map<String, Object>> rows;
		if (uriInfo.getNavigationSegments().isEmpty()) {
			// A snapshot of the set's values in Id-string order.
			rows = List.copyOf(DATA.get(uriInfo.getStartEntitySet().getName()).values());
		} else { // the one navigation of the model: from a category to its products
			// The category is looked up first, so an unknown category gives not-found rather than
			// an empty list; then the products whose CategoryId equals its Id are kept.
			Object categoryId = find(uriInfo.getStartEntitySet(), uriInfo.getKeyPredicates()).get("Id");
			rows = DATA.get(uriInfo.getNavigationSegments().get(0).getEntitySet().getName()).values().stream()
					.filter(row -> categoryId.equals(row.get("CategoryId"))).collect(Collectors.toList());
		}
		BaseDataProviderResponse response = new BaseDataProviderResponse();
		// The count is the whole result, taken before paging.
		response.setCount(String.valueOf(rows.size()));
		// Set only when $inlinecount=allpages is requested.
		if (uriInfo.getInlineCount() == InlineCount.ALLPAGES) {
			response.setInlineCount(rows.size());
		}
		String skipToken = uriInfo.getSkipToken();
		// Keeps the rows whose Id string sorts after the token. With P1, P2 and P3 and no token,
		// the page is P1 and P2 with token P2. A request with $skiptoken=P2 then gets P3 alone and
		// no token.
		List<Map<String, Object>> page = rows.stream()
				.filter(row -> skipToken == null || String.valueOf(row.get("Id")).compareTo(skipToken) > 0).collect(Collectors.toList());
		// Exactly two remaining rows give no token, so the last page never carries one.
		if (page.size() > PAGE_SIZE) {
			page = page.subList(0, PAGE_SIZE);
			response.setSkipToken(String.valueOf(page.get(PAGE_SIZE - 1).get("Id")));
		}
		response.setResultEntities(page);
		return response;
	}

	@Override
	public IDataProviderResponse readEntity(GetEntityUriInfo uriInfo, ODataContext context) throws ODataException {
		// Property reads below also return the whole entity map, not just the addressed property.
		return entityResponse(find((UriInfo) uriInfo));
	}

	@Override
	public IDataProviderResponse readEntityComplexProperty(GetComplexPropertyUriInfo uriInfo, ODataContext context)
			throws ODataException {
		return entityResponse(find((UriInfo) uriInfo));
	}

	@Override
	public IDataProviderResponse readEntitySimpleProperty(GetSimplePropertyUriInfo uriInfo, ODataContext context)
			throws ODataException {
		return entityResponse(find((UriInfo) uriInfo));
	}

	@Override
	public IDataProviderResponse createEntity(PostUriInfo uriInfo, ODataEntry content, String requestContentType,
			ODataEntityProviderPropertiesBuilder providerPropertiesBuilder, ODataContext context) throws ODataException {
		// The posted properties go into a new mutable map. The Id comes from the payload, so an
		// existing Id is overwritten and a missing Id is stored under the key "null".
		Map<String, Object> entity = new HashMap<>(content.getProperties());
		DATA.get(uriInfo.getTargetEntitySet().getName()).put(String.valueOf(entity.get("Id")), entity);
		BaseDataProviderResponse response = entityResponse(entity);
		response.setMessageContainer(new MessageContainer());
		// The message reads, e.g., "Products P4 created".
		response.getMessageContainer().getMessageList().add(new Message(uriInfo.getTargetEntitySet().getName() + " " + entity.get("Id") + " created"));
		return response;
	}

	@Override
	public IDataProviderResponse updateEntity(PutMergePatchUriInfo uriInfo, ODataEntry content, String requestContentType,
			boolean merge, ODataContext context) throws ODataException {
		// The stored map is changed in place, so the entity stays under its key in DATA.
		Map<String, Object> entity = find((UriInfo) uriInfo);
		Object id = entity.get("Id");
		// A PUT (merge false) drops every property first, so any property not sent disappears; a
		// MERGE keeps them.
		if (!merge) {
			entity.clear();
		}
		entity.putAll(content.getProperties());
		// Restored after putAll, so a payload Id cannot change the entity's Id.
		entity.put("Id", id);
		// Increments the value left after putAll: a MERGE without Version turns a stored 1 into 2,
		// a payload carrying Version 1 stores 2, and after a PUT without Version the key is gone
		// and nothing is added.
		entity.computeIfPresent("Version", (name, version) -> (Integer) version + 1);
		return entityResponse(entity);
	}

	@Override
	public IDataProviderResponse deleteEntity(DeleteUriInfo uriInfo, ODataContext context) throws ODataException {
		// Looked up first, so a missing Id gives not-found before anything is removed.
		String id = String.valueOf(find((UriInfo) uriInfo).get("Id"));
		DATA.get(uriInfo.getTargetEntitySet().getName()).remove(id);
		// Media bytes under the same Id string go too, whatever the entity set.
		MEDIA.remove(id);
		return new BaseDataProviderResponse();
	}

	@Override
	public IDataProviderResponse createEntityMedia(PostUriInfo uriInfo, InputStream content, String requestContentType,
			String slugValue, ODataContext context) throws ODataException {
		TreeMap<String, Map<String, Object>> pictures = DATA.get("Pictures");
		// The new Id is one above the highest picture Id, or 1 for an empty set. Ids are compared
		// here as Integers, not as the map's string keys, so picture 10 follows 9.
		int id = pictures.values().stream().mapToInt(picture -> (Integer) picture.get("Id")).max().orElse(0) + 1;
		MEDIA.put(String.valueOf(id), bytes(content));
		// The slug becomes the Title, and the request content type becomes the MimeType that the
		// model maps as the media type.
		return entityResponse(put("Pictures", "Id", id, "Title", slugValue, "MimeType", requestContentType));
	}

	@Override
	public IDataProviderResponse readEntityMedia(GetMediaResourceUriInfo uriInfo, ODataContext context) throws ODataException {
		Map<String, Object> picture = find((UriInfo) uriInfo);
		BaseDataProviderResponse response = new BaseDataProviderResponse();
		// A picture with no stored bytes yields a null media value.
		response.setResultEntityMediaValue(MEDIA.get(String.valueOf(picture.get("Id"))));
		response.setResultEntityMediaType((String) picture.get("MimeType"));
		return response;
	}

	@Override
	public IDataProviderResponse updateEntityMedia(PutMergePatchUriInfo uriInfo, InputStream content, String requestContentType,
			ODataContext context) throws ODataException {
		Map<String, Object> picture = find((UriInfo) uriInfo);
		MEDIA.put(String.valueOf(picture.get("Id")), bytes(content));
		// The new content type replaces MimeType, so later reads report it.
		picture.put("MimeType", requestContentType);
		return entityResponse(picture);
	}

	@Override
	public IDataProviderResponse executeFunctionImport(GetFunctionImportUriInfo uriInfo, ODataContext context)
			throws ODataException {
		BaseDataProviderResponse response = new BaseDataProviderResponse();
		// Any function import other than ProductsByCategory is answered as ProductCount.
		if ("ProductsByCategory".equals(uriInfo.getFunctionImport().getName())) {
			// Parsed to an Integer so that equals matches the seeded CategoryId values; a
			// non-numeric literal throws NumberFormatException.
			Integer categoryId = Integer.valueOf(uriInfo.getFunctionImportParameters().get("CategoryId").getLiteral());
			response.setResultEntities(DATA.get("Products").values().stream()
					.filter(product -> categoryId.equals(product.get("CategoryId"))).collect(Collectors.toList()));
		} else { // ProductCount
			// All products are counted, with no filter.
			response.setResultProperty(DATA.get("Products").size());
		}
		return response;
	}

	/**
	 * Reads the stream fully into memory and wraps an IOException in an ODataException.
	 */
	private static byte[] bytes(InputStream content) throws ODataException {
		try {
			return IOUtils.toByteArray(content);
		} catch (IOException e) {
			throw new ODataException(e);
		}
	}
}
