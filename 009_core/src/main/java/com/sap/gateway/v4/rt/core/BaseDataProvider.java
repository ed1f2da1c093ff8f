package com.sap.gateway.v4.rt.core;

import com.sap.gateway.v4.rt.api.DataProvider;
import com.sap.gateway.v4.rt.api.DataSourceParams;
import com.sap.gateway.v4.rt.api.ReadEntityCollectionIteratorResultType;
import com.sap.gateway.v4.rt.api.ReadEntityCollectionResultType;
import com.sap.gateway.v4.rt.api.ReadEntityResultType;
import com.sap.gateway.v4.rt.api.internal.TransactionParams;
import com.sap.gateway.v4.rt.api.util.SAPStatistics;
import com.sap.gateway.v4.rt.core.apply.ApplyProcessor;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLClientInfoException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.EntityIterator;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmKeyPropertyRef;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.deserializer.DeserializerResult;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourceProperty;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of the DataProvider
 */

public class BaseDataProvider implements DataProvider {

	/**
	 * Paging state lives on the instance and reflects the last computePageValues call;
	 * appendNextLink reads currSkipTokenValue, serverPageSize and topValOriginal from it.
	 */
	private Long pageTop;
	private Long pageSkip;
	private Long serverPageSize;
	private Long currSkipTokenValue = 0L;
	/**
	 * The requested $top; zero means none, and that leaves next links unlimited.
	 */
	private Long topValOriginal = 0L;
	private final SAPStatistics statistics = new SAPStatistics();
	final static Logger logger = LoggerFactory.getLogger(BaseDataProvider.class);

	public BaseDataProvider() {
	}

	// type GET entity set/entity/property
	@Override
	public ReadEntityResultType readEntity(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		ReadEntityResultType readEntityResultType = null;
		Entity e = null;

		// Only the first resource part is used; if it is not an entity set, the cast throws
		// ClassCastException.
		UriResourceEntitySet uriResourceEntitySet = (UriResourceEntitySet) uriInfo.asUriInfoResource()
				.getUriResourceParts().get(0);
		EdmEntitySet entitySet = uriResourceEntitySet.getEntitySet();
		List<UriParameter> kpList = uriResourceEntitySet.getKeyPredicates();

		// The whole set is read and scanned in memory for the first entity that matches every key
		// predicate. If the set is null the result is null; if nothing matches, the result wraps a
		// null entity.
		EntityCollection ec = this.readEntitySimple(entitySet, request);

		if (ec != null) {
			List<Entity> entities = ec.getEntities();

			// check if we find the entity that matches with the key predicates
			// from URL
			for (int i = 0; i < entities.size(); i++) {
				if (entitySatisfiesKeyPredicates(entities.get(i), kpList)) {
					e = entities.get(i);
					break;
				}
			}
			readEntityResultType = new ReadEntityResultType(e, false, false, false, false, false, false);
		}
		return readEntityResultType;
	}

	// type POST inserting an entity to an entitySet
	@Override
	public Entity createEntity(UriInfo uriInfo, DeserializerResult entity, ODataRequest request)
			throws ODataApplicationException {
		throw new ODataApplicationException("Create Entity not implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
	}

	// type PUT update entity
	@Override
	public Entity updateEntity(UriInfo uriInfo, DeserializerResult entity, ODataRequest request) throws ODataApplicationException {
		throw new ODataApplicationException("Update Entity not implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
	}

	// type DELETE delete entity
	@Override
	public void deleteEntity(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		throw new ODataApplicationException("Delete Entity not implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
	}

	@Override
	public Object readPrimitiveCollection(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		throw new ODataApplicationException("No implemented found",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
				Locale.ENGLISH);
	}

	@Override
	public Object handleActionGeneric(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		throw new ODataApplicationException("No implemented found",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
				Locale.ENGLISH);
	}

	@Override
	public Object readPrimitive(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		throw new ODataApplicationException("Read Primitive not implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
	}

	@Override
	public Object readComplex(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		throw new ODataApplicationException("Read Complex not implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
	}

	@Override
	public Object readComplexCollection(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		throw new ODataApplicationException("Read Complex Collection not implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
	}

	@Override
	public ReadEntityCollectionResultType readEntityCollection(UriInfo uriInfo, ODataRequest request)
			throws ODataApplicationException {
		UriResourceEntitySet uriResourceEntitySet = (UriResourceEntitySet) uriInfo.asUriInfoResource()
				.getUriResourceParts().get(0);
		EdmEntitySet entitySet = uriResourceEntitySet.getEntitySet();
		EntityCollection ec = this.readEntitySimple(entitySet, request);
		return new ReadEntityCollectionResultType(ec, false,
				false, false, false, false, false);
	}
	
	@Override
	public ReadEntityCollectionIteratorResultType readEntityCollectionIterator(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		// Iterator reads are not provided here, which matches isStreaming returning false.
		return null;
	}

	@Override
	public Boolean isStreaming() {
		return false;
	}

	@Override
	public Object readPrimitiveValue(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		UriResourceEntitySet uriResourceEntitySet = (UriResourceEntitySet) uriInfo.asUriInfoResource()
				.getUriResourceParts().get(0);
		EdmEntitySet entitySet = uriResourceEntitySet.getEntitySet();
		List<UriParameter> kpList = uriResourceEntitySet.getKeyPredicates();

		EntityCollection ec = this.readEntitySimple(entitySet, request);

		if (ec != null) {
			List<Entity> entities = ec.getEntities();

			// Read out complete path
			List<UriResource> path = uriInfo.getUriResourceParts();
			// Read out second last element
			UriResourceProperty property = (UriResourceProperty) path.get(path.size() - 2);

			if (entities.size() >= 1) {
				for (int x = 0; x < entities.size(); x++) {
					if (entitySatisfiesKeyPredicates(entities.get(x), kpList)) {
						return entities.get(x).getProperty(property.getProperty().getName()).getValue();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Checks if entity satisfies all key predicates passed in URL Returns true
	 * if all predicates are matches to the according entity fields
	 * 
	 * @param entity
	 *            entity
	 * @param kpList
	 *            key predicate list
	 * @return true if entity satisfies all key predicates passed in URL
	 */
	private boolean entitySatisfiesKeyPredicates(Entity entity, List<UriParameter> kpList) {
		// The match is textual: the property value's toString must equal the literal key text from
		// the URL, a string literal without its quotes ('a''b' matches a'b). An empty predicate
		// list matches any entity.
		for (int i = 0; i < kpList.size(); i++) {
			final UriParameter currentKeyPredicate = kpList.get(i);
			String keyText = currentKeyPredicate.getText();
			if (keyText.startsWith("'")) {
				keyText = keyText.substring(1, keyText.length() - 1).replace("''", "'");
			}
			if (!entity.getProperty(currentKeyPredicate.getName()).getValue().toString()
					.equals(keyText)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Should be used by non AdvancedProvider Use UriResource from
	 * DeserializerResult and also set navprops and expands (as required for
	 * example by SQERY REad DB provider) Before calling this function nav
	 * properties of entity should be set only when they are to be expanded and
	 * navigation property must be set for last entity in deep expand
	 * 
	 * @param uriInfo
	 * @param deserializerResult
	 * @param keys
	 * @return
	 */
	protected UriInfo getReadUriInfo(final UriInfo uriInfo, final DeserializerResult deserializerResult, final Map<String, String> keys) {

		// Builds a UriInfo that addresses one entity of the entity set named by the last path
		// segment, using the expand tree from the payload.
		final ExpandOption expandOption = deserializerResult.getExpandTree();
		final Entity e = deserializerResult.getEntity();
		final List<UriParameter> kpList = new ArrayList<UriParameter>();
		final List<UriResource> uriParts = uriInfo.asUriInfoResource().getUriResourceParts();
		final UriResource lastUriResourcePart = uriParts.get(uriParts.size() - 1);
		final Map<String, String> keyPredicateMap = new HashMap<String, String>(); // Map<KeyName, KeyValue>
		
		// The last segment must be an entity set, or this cast throws.
		final EdmEntitySet entitySet = ((UriResourceEntitySet) lastUriResourcePart).getEntitySet();
		final List<EdmKeyPropertyRef> keyProperties = entitySet.getEntityType().getKeyPropertyRefs();
		
		for (final EdmKeyPropertyRef k : keyProperties) {
			final String keyPropertyName = k.getProperty().getName();
			final String keyPropertyType = k.getProperty().getType().getName();
			String value;
			// Key values from the map win over values in the deserialized entity. String keys are
			// quoted: abc becomes 'abc', while an Int32 value of 5 stays 5.
			if (keys != null && keys.containsKey(k.getProperty().getName())) {
				value = keys.get(keyPropertyName);
			} else {
				value = e.getProperty(keyPropertyName).getValue().toString();
			}
			// If property type is String, key predicate should be quoted
			if (keyPropertyType.equals("String")) {
				value = "'" + value + "'";
			}
			keyPredicateMap.put(k.getName(), value);
		}

		// If built Map contains key predicates,
		//  generate new list of UriParameter using them
		for (final Map.Entry<String, String> entry : keyPredicateMap.entrySet()) {
			kpList.add(new UriParameterImpl().setName(entry.getKey()).setText(entry.getValue()));
			
		}

		UriResourceEntitySetImpl lastResourceEntity = null;
		if (lastUriResourcePart instanceof UriResourceEntitySet) {
			lastResourceEntity = new UriResourceEntitySetImpl((UriResourceEntitySet) lastUriResourcePart, kpList);
		}
		// The new UriInfo has only this one resource part; it replaces the whole original path.
		final List<UriResource> uriPartsNew = new ArrayList<UriResource>();
		uriPartsNew.add(lastResourceEntity);

		return new UriInfoWrapped(uriInfo).setExpandOption(expandOption)
				.setUriResourceParts(uriPartsNew);
	}

	/*
	 * Unsupported methods by default implementation
	 * 
	 */

	@Override
	public int countEntitySet(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		return 0;
	}

	@Override
	public EntityCollection readEntitySimple(EdmEntitySet entitySet, ODataRequest request) {
		// readEntity, readEntityCollection and readPrimitiveValue all rely on this method. With
		// the default null, the first and last return null and the collection result wraps null.
		return null;
	}

	@Override
	public EntityCollection getRelatedEntityData(Entity source, EdmEntityType targetEntityType,
			EdmNavigationProperty navProp, ODataRequest request) {
		return null;
	}

	@Override
	public DataSourceParams getDSParams() {
		return null;
	}

	public Long getPageTop() {
		return pageTop;
	}

	private void setPageTop(Long pageTop) {
		this.pageTop = pageTop;
	}

	/**
	 * Calculate Page Size depending on Skiptoken, top and skip values
	 * 
	 * @param uriInfo
	 * @param request 
	 */
	public final void computePageValues(UriInfo uriInfo, ODataRequest request) {

		// a provider serves every part of a $batch: nothing of an earlier request is kept
		this.pageSkip = null;
		this.currSkipTokenValue = 0L;
		this.topValOriginal = 0L;
		this.serverPageSize = this.getPageSize(uriInfo);

		if (this.serverPageSize != null && this.serverPageSize > 0) {
			long userPageSize = getUserPagesizeRequest(request);
			
			//Negotiate pagesize. minimum of serverpagesize and userpagesize, where a non-zero userpagesize is required
			this.serverPageSize = negotiatePageSize(userPageSize, this.serverPageSize);
			//set Preference-Applied header to notice negotiated page size
			if (request != null) {
				// The negotiated size is written to the request's headers, not to a response.
				request.setHeader("Preference-Applied", "odata.maxpagesize=" + this.serverPageSize);
			}
			// OPTION 1: Neither $top nor $skip
			if ((uriInfo.getTopOption() == null) && (uriInfo.getSkipOption() == null)) {
				// scenario 1:Initial fetch without using skiptoken
				this.setPageTop(this.serverPageSize);
				if (uriInfo.getSkipTokenOption() == null) {
					// do nothing
				} else { 
					// scenario 2: Intermediate fetches using the skiptoken
					try {
						// A non-numeric skiptoken is only logged; the skip is then 0.
						currSkipTokenValue = Long.parseLong(uriInfo.getSkipTokenOption().getValue());
					} catch (NumberFormatException e) {
						logger.error("skiptoken is reserved for server and value can only be a positive integer",e);
					}
					this.setPageSkip(currSkipTokenValue);

				}
				// OPTION 2: Only $top
			} else if ((uriInfo.getTopOption() != null) && (uriInfo.getSkipOption() == null)) {
				// scenario 3:Initial fetch with top, without using skiptoken
				if (uriInfo.getTopOption().getValue() < this.serverPageSize) {
					// all entities in the range fit on first page
					this.setPageTop(Long.valueOf(uriInfo.getTopOption().getValue()));
					this.topValOriginal = Long.valueOf(uriInfo.getTopOption().getValue());
				} else {
					//do pagination
					this.setPageTop(this.serverPageSize);
					this.topValOriginal = Long.valueOf(uriInfo.getTopOption().getValue());
				}
				if (uriInfo.getSkipTokenOption() == null) {
					// do nothing
				} else {
					//scenario 4:Intermediate fetches without using skiptoken
					try {
						currSkipTokenValue = Long.parseLong(uriInfo.getSkipTokenOption().getValue());
					} catch (NumberFormatException e) {
						logger.error("skiptoken is reserved for server and value can only be a positive integer",e);
					}
					this.setPageSkip(currSkipTokenValue);
					
					//calculate remaining entities till $top, at most a page
					this.setPageTop(Math.min(this.serverPageSize, uriInfo.getTopOption().getValue()-currSkipTokenValue));
				}
				// OPTION 3: Only $skip present
			} else if ((uriInfo.getTopOption() == null) && (uriInfo.getSkipOption() != null)) {
				// scenario 5: Initial fetch with skip, without using skiptoken
				this.setPageTop(this.serverPageSize);
				if (uriInfo.getSkipTokenOption() == null) {
					// do nothing
				} else {
					//scenario 6: Intermediate fetches with skip, without using skiptoken
					try {
						currSkipTokenValue = Long.parseLong(uriInfo.getSkipTokenOption().getValue());
					} catch (NumberFormatException e) {
						logger.error("skiptoken is reserved for server and value can only be a positive integer",e);
					}
					// The skiptoken offset is added to $skip: $skip=5 with skiptoken 20 gives
					// pageSkip 25. Without a skiptoken, pageSkip stays null.
					this.setPageSkip(currSkipTokenValue + uriInfo.getSkipOption().getValue());			
				}
				// OPTION 4: Both $top and $skip present
			} else if ((uriInfo.getTopOption() != null) && (uriInfo.getSkipOption() != null)) {
				// scenario 7: Initial fetch with $skip and $top, without using skiptoken
				if (uriInfo.getTopOption().getValue() < this.serverPageSize) {
					// all entities in the range fit on first page
					this.setPageTop(Long.valueOf(uriInfo.getTopOption().getValue()));
					this.topValOriginal = Long.valueOf(uriInfo.getTopOption().getValue());
				} else {
					//do pagination
					this.setPageTop(this.serverPageSize);
					this.topValOriginal = Long.valueOf(uriInfo.getTopOption().getValue());
				}
				if (uriInfo.getSkipTokenOption() == null) {
					// do nothing
				} else {
					// scenario 8: Intermediate fetches without using skiptoken
					try {
						currSkipTokenValue = Long.parseLong(uriInfo.getSkipTokenOption().getValue());
					} catch (NumberFormatException e) {
						logger.error("skiptoken is reserved for server and value can only be a positive integer",e);
					}
					// Same arithmetic as the $top and $skip cases combined: $skip=5, $top=50, page
					// size 20 and skiptoken 20 give pageSkip 25 and pageTop 20.
					this.setPageSkip(currSkipTokenValue + uriInfo.getSkipOption().getValue());
					
					//calculate remaining entities till $top, at most a page
					this.setPageTop(Math.min(this.serverPageSize, uriInfo.getTopOption().getValue()-currSkipTokenValue));																		
				}
			}
		}

	}

	/**
	 * Returns 0 when there is no Prefer header, no odata.maxpagesize in it, or an unparsable
	 * value.
	 */
	private Long getUserPagesizeRequest(ODataRequest request) {
		Integer userPageSize = request == null ? null
				: OData.newInstance().createPreferences(request.getHeaders(HttpHeader.PREFER)).getMaxPageSize();
		return userPageSize == null ? 0L : userPageSize;
	}

	/*
	 * Negotiate pagesize based on HTTP request and minimum Datasource Page Size
	 * Returns minimum value of serverPageSize and userPageSize, where a non-null userPageSize is requried
	 */
	private Long negotiatePageSize(Long userPageSize, Long serverPageSize) {
		//only consider userpagesize if greater than 0 and smaller/equal than servpagesize
		if(userPageSize != 0 && userPageSize <= serverPageSize){
			//return userpagesize
			serverPageSize = userPageSize;
		}
		return serverPageSize;		
	}

	/**
	 * Append nextlink to ECCollection
	 * 
	 * @param ec
	 * @param request 
	 */
	final public void appendNextLink(EntityCollection ec, ODataRequest request) {
		if (request != null) {        
			String rawUri = request.getRawRequestUri();
			// serverPageSize must be set before this call, or unboxing throws
			// NullPointerException. Call this after computePageValues so currSkipTokenValue
			// matches the token in the URI; otherwise the old token is not removed.
			final long nextSkip = currSkipTokenValue + this.serverPageSize;
			// No link is emitted once the next offset reaches a recorded small $top.
			if ((topValOriginal == 0) || (topValOriginal > 0 && topValOriginal > nextSkip)) {
				// Example with page size 20: /Items?$skiptoken=20 becomes /Items, then
				// /Items?$skiptoken=40.
				if (rawUri.contains("?$skiptoken")) {
					rawUri = rawUri.replace("?$skiptoken=" + currSkipTokenValue, "");
				} else if (rawUri.contains("&$skiptoken")) {
					rawUri = rawUri.replace("&$skiptoken=" + currSkipTokenValue, "");
				}
				if (rawUri.contains("?")) {
					rawUri += "&$skiptoken=" + nextSkip;
				} else {
					rawUri += "?$skiptoken=" + nextSkip;
				}

				try {
					ec.setNext(new URI(rawUri));
				} catch (URISyntaxException e) {
					logger.error("Error while setting nest link URI",e);
				}
			}

		}

	}
	
	/**
	 * Append nextlink to EN Iterator
	 * 
	 * @param eI
	 * @param request
	 */
	final public void appendNextLink(EntityIterator eI, ODataRequest request) {
		if (request != null) {        
			String rawUri = request.getRawRequestUri();
			final long nextSkip = currSkipTokenValue + this.serverPageSize;
			if ((topValOriginal == 0) || (topValOriginal > 0 && topValOriginal > nextSkip)) {
				if (rawUri.contains("?$skiptoken")) {
					rawUri = rawUri.replace("?$skiptoken=" + currSkipTokenValue, "");
				} else if (rawUri.contains("&$skiptoken")) {
					rawUri = rawUri.replace("&$skiptoken=" + currSkipTokenValue, "");
				}
				if (rawUri.contains("?")) {
					rawUri += "&$skiptoken=" + nextSkip;
				} else {
					rawUri += "?$skiptoken=" + nextSkip;
				}

				try {
					eI.setNext(new URI(rawUri));
				} catch (URISyntaxException e) {
					logger.error("Error while setting nest link URI",e);
				}
			}

		}

	}
	
	public Long getPageSkip() {
		return pageSkip;
	}

	private void setPageSkip(Long pageSkip) {
		this.pageSkip = pageSkip;
	}
	
	public void setServerPageSize(Long serverPageSize) {
		this.serverPageSize=serverPageSize;
	}

	public Long getServerPageSize() {
		return serverPageSize ;
	}
	
	/**
	 * The default null turns paging off in computePageValues.
	 */
	public Long getPageSize(UriInfo uriInfo) {
		return null;
	}
	
	public List<ApplyTransformationsPerGroup> processApply(final UriInfo uriInfo, final ExpressionVisitor<Object> expressionVisitor, 
			final AggregateExpressionCreator aggregateExpressionCreator, final ExpandAliases.ExpandAlias expandAliases)
			throws  ExpressionVisitException, ODataApplicationException {
		// Returns null when there is no UriInfo or no $apply option.
		if (uriInfo!=null && uriInfo.getApplyOption()!=null){
			return new ApplyProcessor(expressionVisitor, aggregateExpressionCreator, expandAliases, uriInfo).processApply();
		} else {
			return null;
		}
	}

	@Override
	public SAPStatistics getStatistics(){
		return statistics;
	}

	/**
	 * The order matters: Accept-Language is set last so it overwrites LOCALE from the locale
	 * header. The request must be non-null.
	 */
	public void setLocale(Connection conn, ODataRequest request) throws SQLClientInfoException {
		if (request.getHeader("locale") != null) {
			conn.setClientInfo("LOCALE", request.getHeader("locale"));
		}
		if (request.getHeader("locale_sap") != null) {
			conn.setClientInfo("LOCALE_SAP", request.getHeader("locale_sap"));
		}
		if (request.getHeader("Accept-Language") != null) { // Accept-Language would have the highest precedence
			conn.setClientInfo("LOCALE", request.getHeader("Accept-Language"));
		}
	}

	@Override
	public TransactionParams getTSParams() {
		return null;
	}

}
