/*
 * Serves every Apache Olingo request kind (entities, collections, counts, properties, actions,
 * batches, change sets and errors) by fetching data from a DataProvider and writing it out with
 * Olingo serializers. init must run before any handler, because every handler uses the odata and
 * serviceMetadata fields it stores. Read and write handlers share one flow: ask the provider, turn
 * its result into a response body, set status and content type, then add the optional statistics
 * header, which is only written for success statuses. processBatch sets the shared isBatchRequest
 * flag and the provider's batch mode around the loop over parts; each part is dispatched back into
 * these handlers, and change sets pass through processChangeSet, which wraps them in one
 * transaction. The startTime field is reset for each batch part and restored afterwards, so
 * statistics report per-part and whole-batch timings.
 */
package com.sap.gateway.v4.rt.core;

import com.sap.gateway.v4.rt.api.DataProvider;
import com.sap.gateway.v4.rt.api.OlingoAllProcessor;
import com.sap.gateway.v4.rt.api.ReadEntityCollectionIteratorResultType;
import com.sap.gateway.v4.rt.api.ReadEntityCollectionResultType;
import com.sap.gateway.v4.rt.api.ReadEntityResultType;
import com.sap.gateway.v4.rt.api.ReadResultType;
import com.sap.gateway.v4.rt.api.extensions.ExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.ExtensionRegistry;
import com.sap.gateway.v4.rt.api.util.HeaderUtil;
import com.sap.gateway.v4.rt.api.util.SAPStatistics;
import com.sap.gateway.v4.rt.core.exception.ODataProcessorException;
import com.sap.gateway.v4.rt.core.extensions.EdmHelper;
import com.sap.gateway.v4.rt.core.extensions.ExtensionRegistryImpl;
import com.sap.gateway.v4.rt.core.util.ErrorCallback;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.EntityIterator;
import org.apache.olingo.commons.api.data.Link;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataContentWriteErrorCallback;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ODataServerError;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.batch.BatchFacade;
import org.apache.olingo.server.api.deserializer.DeserializerException;
import org.apache.olingo.server.api.deserializer.DeserializerResult;
import org.apache.olingo.server.api.deserializer.ODataDeserializer;
import org.apache.olingo.server.api.deserializer.batch.BatchOptions;
import org.apache.olingo.server.api.deserializer.batch.BatchRequestPart;
import org.apache.olingo.server.api.deserializer.batch.ODataResponsePart;
import org.apache.olingo.server.api.prefer.Preferences;
import org.apache.olingo.server.api.prefer.Preferences.Return;
import org.apache.olingo.server.api.prefer.PreferencesApplied;
import org.apache.olingo.server.api.serializer.ComplexSerializerOptions;
import org.apache.olingo.server.api.serializer.EdmAssistedSerializer;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.serializer.EntitySerializerOptions;
import org.apache.olingo.server.api.serializer.ODataSerializer;
import org.apache.olingo.server.api.serializer.PrimitiveSerializerOptions;
import org.apache.olingo.server.api.serializer.PrimitiveValueSerializerOptions;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.api.serializer.SerializerResult;
import org.apache.olingo.server.api.serializer.SerializerStreamResult;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceAction;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourceFunction;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.UriResourceProperty;
import org.apache.olingo.server.api.uri.queryoption.CustomQueryOption;
import org.apache.olingo.server.api.uri.queryoption.ExpandItem;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.SelectItem;
import org.apache.olingo.server.api.uri.queryoption.SelectOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-instance request state (isBatchRequest, startTime) next to the provider and Olingo
 * handles, so each handler's behaviour depends on whether it runs inside processBatch.
 */
public class GenericODataProcessor implements OlingoAllProcessor {
	static final Logger logger = LoggerFactory.getLogger(GenericODataProcessor.class);
	/**
	 * Source of all data and of the statistics and batch transaction parameters; only the count,
	 * single-entity and collection reads check it for null before use.
	 */
	DataProvider dataProvider = null;
	/**
	 * Set by init and used to create every serializer, deserializer, URI helper and preferences
	 * object, so handlers cannot run before init.
	 */
	OData odata = null;
	ServiceMetadata serviceMetadata = null;
	/**
	 * True only while processBatch runs (reset in its finally block); readEntityCollection then
	 * takes the buffered path instead of the streaming one.
	 */
	Boolean isBatchRequest = false;
	private ExtensionRegistry extensionRegistry = ExtensionRegistryImpl.getInstance();
	public static ThreadLocal<ExtensionContext> reqContext = new ThreadLocal<ExtensionContext>();
	// start time used for the statistics timings
	private long startTime = System.currentTimeMillis();

	/**
	 * Stores the provider only; odata and serviceMetadata stay null until Olingo calls init.
	 */
	public GenericODataProcessor(DataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	@Override
	public void init(OData odata, ServiceMetadata serviceMetadata) {
		// Olingo calls init on a registered processor before dispatching requests to it; both
		// references are reused by every later handler call.
		this.odata = odata;
		this.serviceMetadata = serviceMetadata;
	}

	@Override
	public void countEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo)
			throws ODataApplicationException, SerializerException {

		// Without a provider the request fails with status 500 before any data access.
		if (dataProvider == null) {
			ODataProcessorException odataProcessorException = new ODataProcessorException(
					ODataProcessorException.MessageKeys.NO_DATA_PROVIDER_FOUND, "No Data Providers found",
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), HeaderUtil.getlocale(request));
			logger.error("No data Providers found", odataProcessorException);
			throw odataProcessorException;
		}

		// The provider computes the count from the URI info itself; no entity collection is read
		// or serialized here.
		int count = dataProvider.countEntitySet(uriInfo, request);
		// The count is returned as its decimal digits in UTF-8, for example 42 becomes "42".
		InputStream is = new ByteArrayInputStream(String.valueOf(count).getBytes(Charset.forName("UTF-8")));
		response.setContent(is);
		response.setStatusCode(HttpStatusCode.OK.getStatusCode());
		response.setHeader(HttpHeader.CONTENT_TYPE, ContentType.TEXT_PLAIN.toContentTypeString());
		// Statistics are added last because addStatisticsInformationToHeader reads the status code
		// already set on the response; called before the status is set, it would find no success
		// code and write no header.
		addStatisticsInformationToHeader(uriInfo, request, response);
	}

	@Override
	public void readEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
			throws ODataApplicationException, SerializerException {

		if (dataProvider == null) {
			ODataProcessorException odataProcessorException = new ODataProcessorException(
					ODataProcessorException.MessageKeys.NO_DATA_PROVIDER_FOUND, "No Data Providers found",
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), HeaderUtil.getlocale(request));

			logger.error("No data Providers found", odataProcessorException);
			throw odataProcessorException;
		}
		// The provider may return null or a result without an entity; both end in the 404 below.
		ReadEntityResultType readEntityResultType = dataProvider.readEntity(uriInfo, request);
		// processGenImpl is called before the null check; a null result matches neither instanceof
		// branch, so the call does nothing for it.
		processGenImpl(readEntityResultType, uriInfo);

		// 2. serialize
		Entity entity = readEntityResultType == null ? null : readEntityResultType.getEntity();
		// A missing entity is reported as status 404 with the NO_ENTITY_FOUND key.
		if (entity == null) {
			ODataProcessorException odataProcessorException = new ODataProcessorException(
					ODataProcessorException.MessageKeys.NO_ENTITY_FOUND, "Nothing Found",
					HttpStatusCode.NOT_FOUND.getStatusCode(), HeaderUtil.getlocale(request));

			logger.error("Nothing Found", odataProcessorException);
			throw odataProcessorException;
		}
		ODataSerializer serializer = odata.createSerializer(responseFormat);
		// getTargetType resolves the last URI segment, so the same code serves entity-set keys,
		// navigation to a single entity and actions or functions returning an entity
		// (processActionEntity delegates here).
		EdmEntityType targetEntityType = (EdmEntityType) getTargetType(uriInfo);
		// When EdmHelper finds no entity set, getContextUrl builds a type-based context URL
		// instead of an entity-set one; isSingleEntity true adds the $entity suffix only in the
		// entity-set case.
		ContextURL contextUrl = getContextUrl(request.getRawODataPath(), EdmHelper.getEdmEntitySet(uriInfo),
				targetEntityType, true, uriInfo.getExpandOption(), uriInfo.getSelectOption());
		EntitySerializerOptions opts = EntitySerializerOptions.with().contextURL(contextUrl)
				.select(uriInfo.getSelectOption()).expand(uriInfo.getExpandOption()).build();
		SerializerResult serializerResult = serializer.entity(serviceMetadata, targetEntityType, entity, opts);

		// 3. configure the response
		response.setContent(serializerResult.getContent());
		response.setStatusCode(HttpStatusCode.OK.getStatusCode());
		response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
		// The value echoed is the request's own header of that name, not one computed from a
		// Prefer header.
		if (request != null && request.getHeader("Preference-Applied") != null) {
			response.setHeader("Preference-Applied", request.getHeader("Preference-Applied"));
		}
		addStatisticsInformationToHeader(uriInfo, request, response);
	}

	@Override
	public void createEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
			ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		// 1. Retrieve the entity set which belongs to the requested URI
		List<UriResource> resourcePaths = uriInfo.getUriResourceParts();
		// Precondition: the first URI segment must be an entity set; any other first segment fails
		// this cast with a ClassCastException.
		UriResourceEntitySet resourceEntitySet = (UriResourceEntitySet) resourcePaths.get(0);
		EdmEntitySet edmEntitySet = resourceEntitySet.getEntitySet();
		EdmEntityType edmEntityType = edmEntitySet.getEntityType();
		DeserializerResult deserializerResult = null;
		// 2. create the data in ODataDataProvider
		// 2.1. retrieve the payload from the POST request for the entity to create and
		// deserialize it
		InputStream requestInputStream = request.getBody();
		ODataDeserializer deserializer = odata.createDeserializer(requestFormat);
		Entity requestEntity = null;
		ExpandOption expand = null;
		// The deserializer reads the whole request body against the entity type; its result
		// carries the entity and, for deep inserts, the expand tree of inline entities.
		deserializerResult = deserializer.entity(requestInputStream, edmEntityType);

		// 2.2 do the creation in back end, which returns the newly created entity
		Entity createdEntity = dataProvider.createEntity(uriInfo, deserializerResult, request);
		requestEntity = createdEntity;
		// The payload's expand tree is reused for the response, so inline entities created with
		// the parent are written back inline.
		expand = deserializerResult.getExpandTree();

		// 3. configure the response object
		String location = request.getRawBaseUri()
			+ '/' + odata.createUriHelper().buildCanonicalURL(edmEntitySet, requestEntity);

		Preferences prefs = odata.createPreferences(request.getHeaders(HttpHeader.PREFER));
		Return returnPref = prefs.getReturn();

		// No Prefer return value, or return=representation, yields 201 with the serialized entity;
		// return=minimal yields 204 with the entity id header set to the location and no body.
		if (returnPref == null || returnPref == Preferences.Return.REPRESENTATION) {
			InputStream serializedContent = serializeEntity(request, requestEntity, edmEntitySet, edmEntityType,
					responseFormat, expand, null).getContent();
			response.setContent(serializedContent);
			response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
			response.setStatusCode(HttpStatusCode.CREATED.getStatusCode());
		} else {
			response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
			response.setHeader("OData-EntityID", location);
		}
		// Preference-Applied is only sent when the client stated a return preference, echoing that
		// same value.
		if (returnPref != null) {
			response.setHeader(HttpHeader.PREFERENCE_APPLIED, PreferencesApplied.with().returnRepresentation(returnPref)
					.build().toValueString());
		}
		// Location is set in both branches, after the status, so 201 and 204 responses both carry
		// it.
		response.setHeader(HttpHeader.LOCATION, location);
		// The ETag comes from the entity the provider returned, so providers that set no ETag
		// produce no ETag header.
		if (createdEntity.getETag() != null) {
			response.setHeader(HttpHeader.ETAG, createdEntity.getETag());
		}
		addStatisticsInformationToHeader(uriInfo, request, response);
	}

	@Override
	public void updateEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
			ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		// 1. Retrieve the entity set which belongs to the requested URI
		List<UriResource> resourcePaths = uriInfo.getUriResourceParts();
		// Same precondition as createEntity: the first URI segment must be an entity set,
		// otherwise the cast throws.
		UriResourceEntitySet resourceEntitySet = (UriResourceEntitySet) resourcePaths.get(0);
		EdmEntitySet edmEntitySet = resourceEntitySet.getEntitySet();
		EdmEntityType edmEntityType = edmEntitySet.getEntityType();
		DeserializerResult deserializerResult = null;
		// 2. update the data in ODataDataProvider
		InputStream requestInputStream = request.getBody();
		ODataDeserializer deserializer = odata.createDeserializer(requestFormat);
		// The body is deserialized as a full entity of the set's type; the provider gets the whole
		// DeserializerResult and decides how to apply it.
		deserializerResult = deserializer.entity(requestInputStream, edmEntityType);

		// 2.2 do the update in back end, which returns the updated entity
		Entity updatedEntity = dataProvider.updateEntity(uriInfo, deserializerResult, request);

		// expand and select currently not supported
		Preferences prefs = odata.createPreferences(request.getHeaders(HttpHeader.PREFER));
		Return returnPref = prefs.getReturn();

		// As in createEntity, a missing or representation preference gives 200 with the body,
		// while return=minimal gives 204 with no body.
		if (returnPref == null || returnPref == Preferences.Return.REPRESENTATION) {
			response.setStatusCode(HttpStatusCode.OK.getStatusCode());
			InputStream serializedContent = serializeEntity(request, updatedEntity, edmEntitySet, edmEntityType,
					responseFormat).getContent();
			response.setContent(serializedContent);
			response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
			// Unlike createEntity, the ETag is only sent in the representation branch; a 204
			// update response carries none.
			if (updatedEntity.getETag() != null) {
				response.setHeader(HttpHeader.ETAG, updatedEntity.getETag());
			}
		} else {
			response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
		}
		// The return preference is echoed only when the client sent one.
		if (returnPref != null) {
			response.setHeader(HttpHeader.PREFERENCE_APPLIED, PreferencesApplied.with().returnRepresentation(returnPref)
					.build().toValueString());
		}
		addStatisticsInformationToHeader(uriInfo, request, response);
	}

	@Override
	public void deleteEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo)
			throws ODataApplicationException {
		// Any exception from the provider propagates before the status is set, so the 204 below
		// only follows a completed delete.
		dataProvider.deleteEntity(uriInfo, request);
		response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
		addStatisticsInformationToHeader(uriInfo, request, response);
	}

	@Override
	public void readEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType responseFormat) throws ODataApplicationException, SerializerException {

		// Both serializers are created up front; the EDM-assisted one is only used when $apply is
		// present.
		ODataSerializer serializer = odata.createSerializer(responseFormat);
		EdmAssistedSerializer serializerForApply = odata.createEdmAssistedSerializer(responseFormat);
		EdmEntityType targetEntityType = (EdmEntityType) getTargetType(uriInfo);
		ContextURL contextUrl = getContextUrl(request.getRawODataPath(), EdmHelper.getEdmEntitySet(uriInfo),
				targetEntityType, false, uriInfo.getExpandOption(), uriInfo.getSelectOption());
		// Passed as the write-error callback, which Olingo consults when writing streamed content
		// fails after the response has started.
		ODataContentWriteErrorCallback errorCallback = new ErrorCallback();
		// The options carry context URL, $select, $expand and $count, so the normal serializer
		// writes a count annotation from the collection's count when $count is requested.
		EntityCollectionSerializerOptions opts =
				EntityCollectionSerializerOptions.with().contextURL(contextUrl).
				writeContentErrorCallback(errorCallback).
				select(uriInfo.getSelectOption()).expand(uriInfo.getExpandOption()).
				count(uriInfo.getCountOption()).build();
		// This check comes after the options are built, so it only guards the provider calls
		// below.
		if (dataProvider == null) {
			ODataProcessorException odataProcessorException = new ODataProcessorException(
					ODataProcessorException.MessageKeys.NO_DATA_PROVIDER_FOUND, "No Data Providers found",
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), HeaderUtil.getlocale(request));

			logger.error("Nothing Found", odataProcessorException);
			throw odataProcessorException;
		}
		// 2. serialize
		// apply option
		if (uriInfo.getApplyOption() != null || isBatchRequest) {
			// apply uses non streaming flow
			ReadEntityCollectionResultType readEntityCollectionResultType = dataProvider
					.readEntityCollection(uriInfo, request);
			processGenImpl(readEntityCollectionResultType, uriInfo);

			EntityCollection entityCollection = readEntityCollectionResultType.getEntityCollection();
			SerializerResult serializerResult = null;
			// Reached here without $apply only inside a batch, so the normal serializer and full
			// options are used as outside a batch.
			if (uriInfo.getApplyOption() == null) {
				serializerResult = serializer.entityCollection(serviceMetadata, targetEntityType, entityCollection,
						opts);
			} else {
				// The EDM-assisted serializer gets null options, so $select must already be
				// applied to the data itself; it is done here only when the provider reports it
				// has not done it.
				if (uriInfo.getSelectOption() != null && !readEntityCollectionResultType.isSelectDone()) {
					// apply select
					handleSelectDefault(entityCollection, uriInfo.getExpandOption(), uriInfo.getSelectOption());
				}
				serializerResult = serializerForApply.entityCollection(serviceMetadata, targetEntityType,
						entityCollection, null);
			}
			response.setContent(serializerResult.getContent());
		} else {
			// streaming if adapter implements streaming
			if(dataProvider.isStreaming()) {
				ReadEntityCollectionIteratorResultType readEntityCollectionIterator = 
						dataProvider.readEntityCollectionIterator(uriInfo, request);
				processGenImpl(readEntityCollectionIterator, uriInfo);

				EntityIterator entityIterator = readEntityCollectionIterator.getEntityCollectionIterator();
				SerializerStreamResult serializerResult = serializer.entityCollectionStreamed(serviceMetadata,
						targetEntityType, entityIterator, opts);
				// Streamed output is set with setODataContent, not setContent, so the body is
				// produced when Olingo writes the response.
				response.setODataContent(serializerResult.getODataContent());
			} else {
				ReadEntityCollectionResultType readEntityCollectionResultType = dataProvider.
							readEntityCollection(uriInfo, request);
				processGenImpl(readEntityCollectionResultType, uriInfo);

				EntityCollection entityCollection = readEntityCollectionResultType.getEntityCollection();
				SerializerResult serializerResult = null;
				// Non-streaming providers outside a batch and without $apply get a fully built
				// collection serialized with the same options as the streaming path.
				serializerResult = serializer.entityCollection(serviceMetadata, targetEntityType, 
					entityCollection, opts);
				response.setContent(serializerResult.getContent());
			}
		}
		// 3. configure the response object
		response.setStatusCode(HttpStatusCode.OK.getStatusCode());
		response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
		if (request != null && request.getHeader("Preference-Applied") != null) {
			response.setHeader("Preference-Applied", request.getHeader("Preference-Applied"));
		}
		addStatisticsInformationToHeader(uriInfo, request, response);
	}

	@Override
	public void readPrimitiveValue(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType responseFormat) throws ODataApplicationException, SerializerException {

		// The provider returns the raw value, not a Property; null means no value and is answered
		// with 404.
		Object value = dataProvider.readPrimitiveValue(uriInfo, request);
		if (value == null) {
			throw new ODataProcessorException(ODataProcessorException.MessageKeys.NO_ENTITY_FOUND, "Nothing Found",
					HttpStatusCode.NOT_FOUND.getStatusCode(), HeaderUtil.getlocale(request));
		}
		// The value is written in its EDM type's text form, with the property's facets.
		List<UriResource> path = uriInfo.getUriResourceParts();
		// For a $value request the last segment is $value and the one before it is the property;
		// for segments [Products, Price, $value] the size minus 2 is index 1, which is Price. Any
		// other segment at that position fails the cast.
		EdmProperty edmProperty = ((UriResourceProperty) path.get(path.size() - 2)).getProperty();
		// The fixed-format serializer writes the bare value as text rather than a JSON or XML
		// document.
		response.setContent(odata.createFixedFormatSerializer().primitiveValue((EdmPrimitiveType) edmProperty.getType(),
				value, PrimitiveValueSerializerOptions.with().facetsFrom(edmProperty).build()));
		response.setStatusCode(HttpStatusCode.OK.getStatusCode());
		response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
		addStatisticsInformationToHeader(uriInfo, request, response);
	}

	@Override
	public void readPrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
			throws ODataApplicationException, SerializerException {

		// 1. retrieve data from backend
		Object result = dataProvider.readPrimitive(uriInfo, request);
		// 2. serialize
		if (result instanceof Map<?, ?>) {

			Map<String, Object> propertyInformation = (Map<String, Object>) result;
			// A map without a property entry sets no content and no status here; only the
			// statistics step below runs.
			if (propertyInformation.containsKey("property")) {
				Property property = (Property) propertyInformation.get("property");

				// check whether the media type is "Edm.Stream"
				EdmPrimitiveType targetPrimitiveType = (EdmPrimitiveType) getTargetType(uriInfo);
				// Stream detection compares the full qualified name of the target type with
				// Edm.Stream; getTargetType must therefore resolve to a primitive type here, or
				// the cast fails.
				boolean isStream = targetPrimitiveType.getFullQualifiedName().getFullQualifiedNameAsString().equals("Edm.Stream");
				if (isStream && property.asPrimitive() == null) {
					// a null stream is answered without content
					response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
				} else if (isStream) {
					// handle Edm.Stream type
					byte[] mediaContent = null;
					// A String value is turned into UTF-8 bytes; any other non-null value is cast
					// to byte[], so other value types fail with a ClassCastException.
					if (property.asPrimitive() instanceof String) {
						mediaContent = String.valueOf(property.asPrimitive()).getBytes(StandardCharsets.UTF_8);
					} else {
						mediaContent = (byte[]) property.asPrimitive();
					}
					// The bytes are written as-is through the binary serializer, without an OData
					// envelope.
					InputStream responseContent = odata.createFixedFormatSerializer().binary(mediaContent);
					response.setStatusCode(HttpStatusCode.OK.getStatusCode());
					response.setContent(responseContent);
					// The content type is the map's property MIME type entry as text; when the
					// entry is missing, String.valueOf gives the text null.
					response.setHeader(HttpHeader.CONTENT_TYPE, String.valueOf(propertyInformation.get("propertyMIMEType")));
				} else {
					// A non-stream property wrapped in a map is serialized like a plain Property
					// result.
					readNonStreamProperties(request, response, uriInfo, responseFormat, property);
				}
			}
		} else {
			// Any non-map result, null included, goes to readNonStreamProperties, which rejects
			// everything that is not a Property.
			readNonStreamProperties(request, response, uriInfo, responseFormat, result);
		}

		// 3. configure the response
		addStatisticsInformationToHeader(uriInfo, request, response);
	}

	/**
	 * This method handles all non-Edm.Stream type properties and invokes the OData
	 * serializer to construct the response
	 */
	private void readNonStreamProperties(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType responseFormat, Object result) throws ODataProcessorException, SerializerException {

		// Null also fails this instanceof check, so a missing value is answered with 501 and
		// WRONG_RETURN_TYPE rather than 404.
		if (!(result instanceof Property)) {
			ODataProcessorException odataProcessorException = new ODataProcessorException(
					ODataProcessorException.MessageKeys.WRONG_RETURN_TYPE,
					"The return type of the action should be a property", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
					HeaderUtil.getlocale(request));

			logger.error("Not Implemented", odataProcessorException);
			throw odataProcessorException;
		}

		Property property = (Property) result;
		ODataSerializer serializer = odata.createSerializer(responseFormat);
		// The target type is resolved from the URI, so a property path yields the property's type
		// and an action or function segment yields its return type; both must be primitive here.
		EdmPrimitiveType targetPrimitiveType = (EdmPrimitiveType) getTargetType(uriInfo);
		ContextURL contextUrl = ContextURL.with().type(targetPrimitiveType).build();
		PrimitiveSerializerOptions.Builder opts = PrimitiveSerializerOptions.with().contextURL(contextUrl);
		// Only a property as the last segment has facets to copy; action and function results are
		// serialized without them.
		UriResource last = uriInfo.getUriResourceParts().get(uriInfo.getUriResourceParts().size() - 1);
		if (last instanceof UriResourceProperty) {
			// a property is written with its facets, such as a decimal's scale
			opts.facetsFrom(((UriResourceProperty) last).getProperty());
		}
		SerializerResult serializerResult = serializer.primitive(serviceMetadata, targetPrimitiveType, property,
				opts.build());
		response.setContent(serializerResult.getContent());
		response.setStatusCode(HttpStatusCode.OK.getStatusCode());
		response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
		// Echoes the request's Preference-Applied header unchanged, as the other read handlers do.
		if (request != null && request.getHeader("Preference-Applied") != null) {
			response.setHeader("Preference-Applied", request.getHeader("Preference-Applied"));
		}
	}

	@Override
	public void updatePrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat)
					throws ODataApplicationException, DeserializerException, SerializerException {
		// Primitive property updates are rejected with 501 before the request body is read; the
		// exception is logged and then thrown.
		ODataProcessorException odataProcessorException = new ODataProcessorException(
				ODataProcessorException.MessageKeys.NOT_IMPLEMENTED, "Not Implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));

		logger.error("Not Implemented", odataProcessorException);
		throw odataProcessorException;

	}

	@Override
	public void deletePrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo)
			throws ODataApplicationException {
		// Deleting a primitive property is rejected the same way with 501 and the NOT_IMPLEMENTED
		// key.
		ODataProcessorException odataProcessorException = new ODataProcessorException(
				ODataProcessorException.MessageKeys.NOT_IMPLEMENTED, "Not Implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));

		logger.error("Not Implemented", odataProcessorException);
		throw odataProcessorException;

	}

	@Override
	public void readComplex(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
			throws ODataApplicationException, SerializerException {

		// 1. retrieve data from backend
		Object result = dataProvider.readComplex(uriInfo, request);

		// Null and non-Property results are rejected with 501, as in readNonStreamProperties.
		if (!(result instanceof Property)) {
			ODataProcessorException odataProcessorException = new ODataProcessorException(
					ODataProcessorException.MessageKeys.WRONG_RETURN_TYPE,
					"The return type of the action should be a property", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
					HeaderUtil.getlocale(request));

			logger.error("Not Implemented", odataProcessorException);
			throw odataProcessorException;
		}

		// 2. serialize
		Property property = (Property) result;
		ODataSerializer serializer = odata.createSerializer(responseFormat);
		// The cast requires the resolved target type to be complex; processActionComplex delegates
		// here, so an action's return type must be complex too.
		EdmComplexType targetComplexType = (EdmComplexType) getTargetType(uriInfo);
		ContextURL contextUrl = ContextURL.with().type(targetComplexType).build();
		ComplexSerializerOptions opts = ComplexSerializerOptions.with().contextURL(contextUrl).build();
		// The context URL names only the type, with no entity set or path.
		SerializerResult serializerResult = serializer.complex(serviceMetadata, targetComplexType, property, opts);

		// 3. configure the response
		response.setContent(serializerResult.getContent());
		response.setStatusCode(HttpStatusCode.OK.getStatusCode());
		response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
		if (request != null && request.getHeader("Preference-Applied") != null) {
			response.setHeader("Preference-Applied", request.getHeader("Preference-Applied"));
		}
		addStatisticsInformationToHeader(uriInfo, request, response);
	}

	@Override
	public void updateComplex(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
			ContentType responseFormat) throws ODataApplicationException, DeserializerException, SerializerException {

		// Complex property updates are rejected with 501 without reading the body.
		ODataProcessorException odataProcessorException = new ODataProcessorException(
				ODataProcessorException.MessageKeys.NOT_IMPLEMENTED, "Not Implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));

		logger.error("Not Implemented", odataProcessorException);
		throw odataProcessorException;

	}

	@Override
	public void deleteComplex(ODataRequest request, ODataResponse response, UriInfo uriInfo)
			throws ODataApplicationException {

		// Complex property deletes are rejected with 501.
		ODataProcessorException odataProcessorException = new ODataProcessorException(
				ODataProcessorException.MessageKeys.NOT_IMPLEMENTED, "Not Implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));

		logger.error("Not Implemented", odataProcessorException);
		throw odataProcessorException;

	}

	@Override
	public void readComplexCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType responseFormat) throws ODataApplicationException, SerializerException {

		// 1. retrieve data from backend
		Object result = dataProvider.readComplexCollection(uriInfo, request);

		// The provider must return one Property holding the whole collection; anything else, null
		// included, is answered with 501.
		if (!(result instanceof Property)) {
			ODataProcessorException odataProcessorException = new ODataProcessorException(
					ODataProcessorException.MessageKeys.WRONG_RETURN_TYPE,
					"The return type of the action should be a property", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
					HeaderUtil.getlocale(request));

			logger.error("Not Implemented", odataProcessorException);
			throw odataProcessorException;
		}

		// 2. serialize
		Property property = (Property) result;
		ODataSerializer serializer = odata.createSerializer(responseFormat);
		EdmComplexType targetComplexType = (EdmComplexType) getTargetType(uriInfo);
		ContextURL contextUrl = ContextURL.with().type(targetComplexType).build();
		ComplexSerializerOptions opts = ComplexSerializerOptions.with().contextURL(contextUrl).build();
		// complexCollection writes every value of the one Property as a collection of the resolved
		// complex type.
		SerializerResult serializerResult = serializer.complexCollection(serviceMetadata, targetComplexType, property,
				opts);

		// 3. configure the response
		response.setContent(serializerResult.getContent());
		response.setStatusCode(HttpStatusCode.OK.getStatusCode());
		response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
		if (request != null && request.getHeader("Preference-Applied") != null) {
			response.setHeader("Preference-Applied", request.getHeader("Preference-Applied"));
		}
		addStatisticsInformationToHeader(uriInfo, request, response);
	}

	@Override
	public void updateComplexCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat)
					throws ODataApplicationException, DeserializerException, SerializerException {

		// Complex collection updates are rejected with 501.
		ODataProcessorException odataProcessorException = new ODataProcessorException(
				ODataProcessorException.MessageKeys.NOT_IMPLEMENTED, "Not Implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));

		logger.error("Not Implemented", odataProcessorException);
		throw odataProcessorException;

	}

	@Override
	public void deleteComplexCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo)
			throws ODataApplicationException {

		// Complex collection deletes are rejected with 501.
		ODataProcessorException odataProcessorException = new ODataProcessorException(
				ODataProcessorException.MessageKeys.NOT_IMPLEMENTED, "Not Implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));

		logger.error("Not Implemented", odataProcessorException);
		throw odataProcessorException;

	}

	@Override
	public void updatePrimitiveValue(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat)
					throws ODataApplicationException, ODataLibraryException {

		// Raw $value updates are rejected with 501.
		ODataProcessorException odataProcessorException = new ODataProcessorException(
				ODataProcessorException.MessageKeys.NOT_IMPLEMENTED, "Not Implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));

		logger.error("Not Implemented", odataProcessorException);
		throw odataProcessorException;

	}

	@Override
	public void deletePrimitiveValue(ODataRequest request, ODataResponse response, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {

		// Raw $value deletes are rejected with 501.
		ODataProcessorException odataProcessorException = new ODataProcessorException(
				ODataProcessorException.MessageKeys.NOT_IMPLEMENTED, "Not Implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));

		logger.error("Not Implemented", odataProcessorException);
		throw odataProcessorException;

	}

	private SerializerResult serializeEntity(ODataRequest request, Entity entity,
			EdmEntitySet edmEntitySet, EdmEntityType edmEntityType, ContentType requestedFormat)
					throws ODataLibraryException {
		// Used by updateEntity: without expand and select, the response holds only the entity's
		// own properties.
		return serializeEntity(request, entity, edmEntitySet, edmEntityType, requestedFormat, null, null);
	}

	private SerializerResult serializeEntity(ODataRequest request, Entity entity,
			EdmEntitySet edmEntitySet, EdmEntityType edmEntityType, ContentType requestedFormat, ExpandOption expand,
			SelectOption select) throws ODataLibraryException {
		// The context URL select list is derived from expand alone, as null is passed for select,
		// while a non-null select still narrows the serialized properties through the options
		// below.
		ContextURL contextURL = getContextUrl(request.getRawODataPath(), edmEntitySet, edmEntityType, true, expand,
				null);
		final EntitySerializerOptions.Builder optionsBuilder =
				EntitySerializerOptions.with().contextURL(contextURL);
		if (expand != null) {
			optionsBuilder.expand(expand);
		}
		if (select != null) {
			optionsBuilder.select(select);
		}
		return odata.createSerializer(requestedFormat).entity(serviceMetadata, edmEntityType, entity,
				optionsBuilder.build());
	}

	/**
	 * With an entity set the context URL names that set, and a single entity also gets the $entity
	 * suffix; without one it names the entity type, as a collection when isSingleEntity is false.
	 * For example, set Products read as one entity gives Products with $entity, and read as a
	 * collection gives Products with no suffix.
	 */
	private ContextURL getContextUrl(String rawODataPath, EdmEntitySet entitySet, EdmEntityType entityType,
			boolean isSingleEntity, ExpandOption expand, SelectOption select) throws SerializerException {
		ContextURL.Builder builder = ContextURL.with().oDataPath(rawODataPath);
		builder = (entitySet == null)
				?
				(isSingleEntity) ?
						builder.type(entityType)
						: builder.asCollection().type(entityType)
				: builder.entitySet(entitySet);
		// The URI helper builds the select list from the type together with expand and select, so
		// selected or expanded properties appear in the context URL.
		builder = builder.selectList(odata.createUriHelper().buildContextURLSelectList(entityType, expand, select))
				.suffix((isSingleEntity && entitySet != null) ? ContextURL.Suffix.ENTITY : null);

		return builder.build();
	}

	@Override
	public void processBatch(BatchFacade facade, ODataRequest request, ODataResponse response)
			throws ODataApplicationException, ODataLibraryException {
		// The flag stays true for every part, so any collection read inside the batch uses the
		// buffered path of readEntityCollection.
		isBatchRequest = true;
		if(dataProvider.getTSParams() != null) {
			dataProvider.getTSParams().setIsBatchFlow(true);
		}
		// The batch state is reset and the data source closed also when a part or the parsing throws.
		try {
			// continue-on-error comes from the request's Prefer header; without it the loop below
			// stops at the first failing part.
			boolean continueOnError = odata.createPreferences(request.getHeaders(HttpHeader.PREFER)).hasContinueOnError();

			// extract boundary from content type
			String boundary = facade.extractBoundaryFromContentType(request.getHeader(HttpHeader.CONTENT_TYPE));

			InputStream requestInputStream = request.getBody();

			// The raw base and service resolution URIs let the parser resolve the relative URLs of
			// the individual parts.
			BatchOptions options = BatchOptions.with().rawBaseUri(request.getRawBaseUri())
					.rawServiceResolutionUri(request.getRawServiceResolutionUri()).build();

			// 1. deserialize batch request
			List<BatchRequestPart> parts = odata.createFixedFormatDeserializer().parseBatchRequest(requestInputStream,
					boundary, options);
			List<ODataResponsePart> responseParts = new ArrayList<ODataResponsePart>();

			// statistics related pieces
			SAPStatistics batchTotalTimings = new SAPStatistics();
			// for batch startTime needs to remain as the start of the whole request,
			// so it is restored after the individual requests are handled
			Long batchStartTime = startTime;
			// 2. handle each request part and create the responses
			for (BatchRequestPart part : parts) {
				// The provider's statistics are cleared and startTime reset before each part, so
				// every part is timed on its own.
				dataProvider.getStatistics().clear();
				startTime = System.currentTimeMillis();
				// The facade dispatches the part back into this processor's handlers; a change set
				// reaches processChangeSet and comes back as one response part.
				ODataResponsePart responsePart = facade.handleBatchRequest(part);
				// in case of single request only a single response will be returned for change
				// set a list of responses will be returned

				responseParts.add(responsePart);
				// 4. stop processing requests if one of the parts returned an error
				// response
				int statusCode = responsePart.getResponses().get(0).getStatusCode();
				// Any status from 400 to 600 inclusive counts as failure; for example, a 404 part
				// is already in the response list but ends the loop unless continue-on-error was
				// requested. The break skips addTimings, so the failing part's timings are not
				// added to the totals.
				if (statusCode >= 400 && statusCode <= 600) {
					if (!continueOnError) {
						break;
					}
				}
				// Each completed part's timings are added to the running batch totals.
				batchTotalTimings.addTimings(dataProvider.getStatistics());
			}

			// at the end of batch processing populate batch level timings
			dataProvider.getStatistics().clear();
			dataProvider.getStatistics().addTimings(batchTotalTimings);
			startTime = batchStartTime;

			// 5. create the batch response
			String responseBoundary = "batch_" + UUID.randomUUID().toString();
			// serializes the response bodies
			InputStream responseContent = odata.createFixedFormatSerializer().batchResponse(responseParts,
					responseBoundary);
			// The Content-Type carries the new boundary so clients can split the multipart
			// response.
			response.setHeader(HttpHeader.CONTENT_TYPE, ContentType.MULTIPART_MIXED + ";boundary=" + responseBoundary);
			response.setContent(responseContent);
			// The batch itself answers 202 whatever the status of its individual parts.
			response.setStatusCode(HttpStatusCode.ACCEPTED.getStatusCode());
			// 6. setting the preference-applied header for continue on error
			if (continueOnError) {
				// Preference-Applied confirms continue-on-error only when the client asked for it.
				response.setHeader("Preference-Applied", PreferencesApplied.with().continueOnError().build().toValueString());
			}
		} finally {
			isBatchRequest = false;
			if(dataProvider.getTSParams() != null) {
				// The batch data source is closed before batch flow is switched off, in this order
				// for both normal and failed runs.
				dataProvider.getTSParams().closeDataSourceForBatch();
				dataProvider.getTSParams().setIsBatchFlow(false);
			}
		}
		// Runs only when the batch finished without exception; uriInfo is null, so only the
		// statistics request header can enable it, and the 202 status qualifies.
		addStatisticsInformationToHeader(null, request, response);
	}

	@Override
	public ODataResponsePart processChangeSet(BatchFacade facade, List<ODataRequest> requests)
			throws ODataApplicationException, ODataLibraryException {
		// Change sets need the provider's transaction parameters; without them the change set
		// fails with 501, localized in English because no single request is at hand.
		if(dataProvider.getTSParams() == null) {
			ODataProcessorException odataProcessorException = new ODataProcessorException(
					ODataProcessorException.MessageKeys.NOT_IMPLEMENTED,
					"Transaction Parameters for dataporvider not Implemented",
					HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);

			logger.error("Transaction Parameters for dataporvider not Implemented", odataProcessorException);
			throw odataProcessorException;
		}
		// initialize
		List<ODataResponse> responses = new ArrayList<ODataResponse>();

		// open resources for transaction
		dataProvider.getTSParams().setAutoCommitForDataSourceForBatch(false);
		dataProvider.getTSParams().commitDataSourceForBatch();

		// loop over all requests to send them to handler
		for (ODataRequest request : requests) {

			// Each request is dispatched through the facade into the normal handlers, running
			// against the data source with autocommit off.
			ODataResponse oDataResponse = facade.handleODataRequest(request);
			int statusCode = oDataResponse.getStatusCode();
			// Any status below 400 counts as success; the first request at 400 or above stops the
			// loop, so later requests in the change set are never run.
			if (statusCode < 400) {
				responses.add(oDataResponse);
			} else {
				// in case of error roll back and return the error response
				dataProvider.getTSParams().rollBackDataSourceForBatch();
				dataProvider.getTSParams().setAutoCommitForDataSourceForBatch(true);
				return new ODataResponsePart(oDataResponse, false);
			}
		}

		// commit successful changes
		dataProvider.getTSParams().commitDataSourceForBatch();
		// Autocommit is switched back on after the final commit, as after the rollback.
		dataProvider.getTSParams().setAutoCommitForDataSourceForBatch(true);

		// All successful responses are returned together as one change set part.
		return new ODataResponsePart(responses, true);
	}

	/**
	 * Statistics are requested by a custom query option of that name whose text is exactly true
	 * (case-sensitive), or by a request header of that name whose first semicolon-separated piece
	 * equals true ignoring case; for example, header TRUE;x enables it while query text True does
	 * not.
	 */
	private void addStatisticsInformationToHeader(UriInfo uriInfo, ODataRequest request, ODataResponse response) {
		Boolean statisticsRequested = false;
		// check for statistics request in query params
		if (uriInfo != null) {
			// uriInfo is null for whole-batch responses, so only the header check below applies
			// there.
			List<CustomQueryOption> customQueryOptions = uriInfo.getCustomQueryOptions();
			for (int i = 0; i < customQueryOptions.size(); i++) {
				CustomQueryOption query = customQueryOptions.get(i);
				if (query.getName().compareTo("sap-statistics-xsa-java-odatav4") == 0
						&& query.getText().compareTo("true") == 0) {
					statisticsRequested = true;
					break;
				}
			}
		}

		// check for statistics request in header params
		if (request != null) {
			String header = request.getHeader("sap-statistics-xsa-java-odatav4");
			if (header != null) {
				// Pattern.quote makes split treat the semicolon literally; true;details splits
				// into true and details, and only the first piece is checked.
				String[] timings = header.split(Pattern.quote(";"));

				if (timings.length > 0) {
					if (timings[0].compareToIgnoreCase("true") == 0) {
						statisticsRequested = true;
					}
				}
			}
		}

		// statistics are only added to successful responses
		int status = response.getStatusCode();
		// Only 200, 201, 204 and 202 keep a statistics request; every other status clears it.
		if (status == HttpStatusCode.OK.getStatusCode() || status == HttpStatusCode.CREATED.getStatusCode()
				|| status == HttpStatusCode.NO_CONTENT.getStatusCode() || status == HttpStatusCode.ACCEPTED.getStatusCode()) {
			statisticsRequested = (statisticsRequested ? true : false);
		} else {
			statisticsRequested = false;
		}

		// The header is written only when the provider has a statistics object, with timings
		// measured from startTime.
		if (statisticsRequested && dataProvider.getStatistics() != null) {
			response.setHeader("sap-statistics-xsa-java-odatav4", dataProvider.getStatistics().getTimings(startTime));
		}
	}

	// default handling of the query options is not implemented yet, apart from $count
	private void processGenImpl(ReadResultType readResultType, UriInfo uriInfo) {
		// A null result matches neither branch, so nothing happens for it.
		if (readResultType instanceof ReadEntityResultType) {
			ReadEntityResultType readEntityResultType = ((ReadEntityResultType) readResultType);

			if (!readEntityResultType.isSelectDone()) {
			}
			if (!readEntityResultType.isExpandDone()) {
			}
			if (!readEntityResultType.isOrderDone()) {
			}
			if (!readEntityResultType.isFilterDone()) {
			}
			if (!readEntityResultType.isTopSkipDone()) {
			}
		} else if (readResultType instanceof ReadEntityCollectionResultType) {
			ReadEntityCollectionResultType readEntityCollectionResultType = ((ReadEntityCollectionResultType) readResultType);

			// When the provider has not counted and $count=true was requested, the collection
			// count is set to the number of entities it holds. For example, 25 entities give a
			// count of 25.
			if (!readEntityCollectionResultType.isCountDone()) {
				int count = 0;
				// The count is filled in only for $count=true; $count=false or no $count leaves
				// the collection's count unset.
				if (uriInfo.getCountOption() != null && uriInfo.getCountOption().getValue() == true) {
					// The count is the size of the list the provider returned, so entities it left
					// out of that list are not counted.
					count = readEntityCollectionResultType.getEntityCollection().getEntities().size();
					readEntityCollectionResultType.getEntityCollection().setCount(count);
				}
			}

			if (!readEntityCollectionResultType.isSelectDone()) {
			}
			if (readEntityCollectionResultType.isExpandDone()) {
			}
			if (readEntityCollectionResultType.isOrderDone()) {
			}
			if (readEntityCollectionResultType.isFilterDone()) {
			}
			if (readEntityCollectionResultType.isTopSkipDone()) {
			}
		}
	}

	/**
	 * Checks the last segment in a fixed order: function or action return type first, then a
	 * single segment taken as an entity set, then navigation, then property. For example, segments
	 * [Products] give the Products entity type, and [Products, Supplier] give the navigation
	 * property's entity type.
	 */
	private EdmType getTargetType(UriInfo uriInfo) {
		EdmType targetType = null;
		List<UriResource> uriResourceParts = uriInfo.getUriResourceParts();
		UriResource lastResourceSegment = uriInfo.getUriResourceParts().get(uriInfo.getUriResourceParts().size() - 1);
		if (lastResourceSegment instanceof UriResourceFunction) {
			targetType = ((UriResourceFunction) uriInfo.getUriResourceParts()
					.get(uriInfo.getUriResourceParts().size() - 1)).getFunction().getReturnType().getType();
		} else if (lastResourceSegment instanceof UriResourceAction) {
			targetType = ((UriResourceAction) uriInfo.getUriResourceParts()
					.get(uriInfo.getUriResourceParts().size() - 1)).getAction().getReturnType().getType();
		} else if (uriResourceParts.size() == 1) {
			targetType = ((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getEntitySet().getEntityType();
		} else if (lastResourceSegment instanceof UriResourceNavigation) {
			// The navigation property's type is its target entity type, whether the navigation
			// leads to one entity or many.
			targetType = ((UriResourceNavigation) lastResourceSegment).getProperty().getType();
		} else {
			// Any other last segment is treated as a primitive or complex property. A different
			// segment kind fails the cast with a ClassCastException.
			targetType = ((UriResourceProperty) lastResourceSegment).getProperty().getType();
		}
		return targetType;
	}

	/*
	 * Applies $select the default way when the data provider has not done it,
	 * including the $select options of expanded navigation properties.
	 */
	private void handleSelectDefault(EntityCollection entityCollection, ExpandOption expandOption,
			SelectOption select) {
		// select must be non-null; readEntityCollection only calls this when a $select option
		// exists, and the recursion only passes expand items that have one.
		List<SelectItem> selectItems = select.getSelectItems();

		// this list contains each select path with its segments joined by '.'
		// for e.g., if items selected are $select="Price, Supplier/Company/Name" then
		// list of selectedProperties will be as follows:
		// selectedProperties = ["Price", "Supplier.Company.Name"]
		List<String> selectedProperties = selectItems.stream().map(s -> (s.getResourcePath().getUriResourceParts()
				.stream().map(uriPart -> uriPart.getSegmentValue()).collect(Collectors.joining("."))))
				.collect(Collectors.toList());

		if (selectedProperties != null) {

			// iterate over all entities
			for (Entity entity : entityCollection) {
				// The entity's own property list is read here and later cleared and refilled, so
				// the entity is changed in place.
				List<Property> properties = entity.getProperties();

				// select paths going into complex types, in the $select="Price, Supplier/Company/Name" case above
				// this list would contain one element:
				// selectedPropertiesWithinComplexTypes = ["Supplier.Company.Name"]
				List<String> selectedPropertiesWithinComplexTypes = selectedProperties.stream()
						.filter(sp -> sp.contains(".")).collect(Collectors.toList());

				// extracts all complex type properties present in the $select
				// selectedComplexProperties = ["Supplier"]
				List<String> selectedComplexProperties = selectedPropertiesWithinComplexTypes.stream()
						.map(sp -> sp.split("\\.")[0]).collect(Collectors.toList());

				// extract all selected primitive properties and all selected complex properties at top level
				List<Property> filteredFromTopLevel = properties.stream().filter(
						prop-> (!prop.isComplex() && selectedProperties.contains(prop.getName()))
						|| (prop.isComplex() && selectedComplexProperties.contains(prop.getName()))).collect(Collectors.toList());

				// iterate over all the complex properties to process nested properties
				for (int i = 0; i < filteredFromTopLevel.size(); i++) {
					// Primitive properties in this list are already final; only complex ones are
					// trimmed further.
					Property currentProperty = filteredFromTopLevel.get(i);
					String currentPropertyName = currentProperty.getName();

					// A complex property reaches this list only when some select path starts with
					// its name.
					if (currentProperty.isComplex()) {
						// in case of supplier, the selectedPropertiesUnderCurrentType would contain
						// the second segment of each matching select path: [ "Company" ]
						List<String> selectedPropertiesUnderCurrentType = selectedPropertiesWithinComplexTypes
								.stream().filter(sp -> sp.split("\\.")[0].equals(currentPropertyName))
								.map(sp -> sp.split("\\.")[1]).collect(Collectors.toList());

						// Only one nested level is trimmed: for Supplier.Company.Name the whole
						// Company value is kept, including properties other than Name.
						ComplexValue cv = currentProperty.asComplex();

						// remove all nested elements underneath the complex objects which are not specified in $select
						List<Property> filteredFromComplexType = cv.getValue().stream().filter(
										prop-> selectedPropertiesUnderCurrentType.contains(prop.getName()))
										.collect(Collectors.toList());

						// replace the values with the filtered ones
						cv.getValue().clear();
						// The filtered list was collected into a new list before clear, so
						// clearing the complex value's list does not empty it, and refilling keeps
						// the same list object inside the property.
						cv.getValue().addAll(filteredFromComplexType);
					}
				}

				// at this point all the non-selected top level properties and all the non-selected nested
				// properties are filtered out
				// update entity to just have these fields
				entity.getProperties().clear();
				// Refilled in place, as with the complex values, because filteredFromTopLevel is a
				// separate list collected before the clear.
				entity.getProperties().addAll(filteredFromTopLevel);

				// Apply $select for nested entityset
				if (expandOption != null) {
					// Every expand item that has its own $select is applied to the inline data of
					// its navigation property; expand items without $select are left untouched.
					for (ExpandItem expandItem : expandOption.getExpandItems()) {
						if (expandItem.getSelectOption() != null) {
							SelectOption selectOption = expandItem.getSelectOption();
							ExpandOption childExpandOption = expandItem.getExpandOption();

							// The first segment of the expand path names the navigation property
							// whose link is looked up.
							String navigationProperty = expandItem.getResourcePath().getUriResourceParts().get(0)
									.getSegmentValue();
							// Expects each such entity to carry a navigation link under that name.
							Link l = entity.getNavigationLink(navigationProperty);
							// A collection-valued navigation recurses over its inline entity set,
							// passing the child expand option on so deeper $select options are
							// applied too.
							if (l.getInlineEntitySet() != null) {
								handleSelectDefault(l.getInlineEntitySet(),childExpandOption, selectOption);
							} else if (l.getInlineEntity() != null) {
								// A single inline entity is wrapped in a temporary collection so
								// the same method can trim it; the entity object is shared, so the
								// trimming shows in the original link.
								EntityCollection ec = new EntityCollection();
								ec.getEntities().add(l.getInlineEntity());
								handleSelectDefault(ec,childExpandOption, selectOption);
							}
						}

					}
				}
			}
		}
	}

	@Override
	public void processError(ODataRequest request, ODataResponse response, ODataServerError serverError,
			ContentType responseFormat) {
		// Every error is logged with its cause before the response is built.
		logger.error(serverError.getMessage(), serverError.getException());

		// errors without a code get a generic one
		if (serverError.getCode() == null) {
			serverError.setCode("OLINGO LIBRARY EXCEPTION");
		}

		try {
			// The error document uses the requested response format, and its status comes from the
			// server error itself.
			ODataSerializer serializer = odata.createSerializer(responseFormat);
			response.setContent(serializer.error(serverError).getContent());
			response.setStatusCode(serverError.getStatusCode());
			response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
		} catch (Exception e) {
			// If writing the error in the requested format fails, a fixed JSON error body with
			// status 500 is sent instead, and the failure is logged with that same body.
			logger.error("{\"error\":{\"code\":null,\"message\":\"An unexpected exception occurred during error processing\"}}", e);
			String responseContent = "{\"error\":{\"code\":null,\"message\":\"An unexpected exception occurred during error processing\"}}";
			response.setContent(new ByteArrayInputStream(responseContent.getBytes(Charset.forName("utf-8"))));
			response.setStatusCode(HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
			response.setHeader(HttpHeader.CONTENT_TYPE, ContentType.APPLICATION_JSON.toContentTypeString());
		}
	}

	@Override
	public void processActionVoid(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType requestFormat) throws ODataApplicationException, ODataLibraryException {
		// The provider runs the action with no return value; requestFormat is not used, and
		// success is answered with 204 and no body.
		dataProvider.handleActionGeneric(uriInfo, request);
		response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
		addStatisticsInformationToHeader(uriInfo, request, response);
	}

	@Override
	public void processActionPrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat)
					throws ODataApplicationException, ODataLibraryException {
		// Primitive-returning actions reuse readPrimitive, so the provider's readPrimitive
		// receives the action's URI info and getTargetType resolves the action's return type.
		readPrimitive(request, response, uriInfo, responseFormat);

	}

	@Override
	public void processActionPrimitiveCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
		ContentType requestFormat, ContentType responseFormat)
		throws ODataApplicationException, ODataLibraryException {
		// Primitive-collection actions reuse readPrimitiveCollection; requestFormat is not used.
		readPrimitiveCollection(request, response, uriInfo, responseFormat);
	}

	@Override
	public void processActionEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat)
					throws ODataApplicationException, ODataLibraryException {
		// Entity-returning actions reuse readEntity, including its 404 when the provider returns
		// no entity.
		readEntity(request, response, uriInfo, responseFormat);
	}

	@Override
	public void processActionEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
		ContentType requestFormat, ContentType responseFormat)
		throws ODataApplicationException, ODataLibraryException {
		// Entity-collection actions reuse readEntityCollection, so they follow its buffered or
		// streaming choice.
		readEntityCollection(request, response, uriInfo, responseFormat);
	}

	@Override
	public void processActionComplex(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat)
					throws ODataApplicationException, ODataLibraryException {
		// Complex-returning actions reuse readComplex, which requires a Property result.
		readComplex(request, response, uriInfo, responseFormat);
	}

	@Override
	public void processActionComplexCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
		ContentType requestFormat, ContentType responseFormat)
		throws ODataApplicationException, ODataLibraryException {
		// Complex-collection actions reuse readComplexCollection.
		readComplexCollection(request, response, uriInfo, responseFormat);
	}

	@Override
	public void readPrimitiveCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
		ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		// 1. retrieve data from backend
		Object result = dataProvider.readPrimitiveCollection(uriInfo, request);
		// Null and non-Property results are answered with 501 and WRONG_RETURN_TYPE.
		if (!(result instanceof Property)) {
			ODataProcessorException odataProcessorException = new ODataProcessorException(
					ODataProcessorException.MessageKeys.WRONG_RETURN_TYPE,
					"The return type of the action should be a property",
					HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));

			logger.error("Not Implemented", odataProcessorException);
			throw odataProcessorException;
		}
		// 2. serialize
		Property property = (Property) result;
		ODataSerializer serializer = odata.createSerializer(responseFormat);
		EdmPrimitiveType targetPrimitiveType = (EdmPrimitiveType) getTargetType(uriInfo);
		ContextURL contextUrl = ContextURL.with().type(targetPrimitiveType).build();
		// Unlike readNonStreamProperties, no property facets are passed here; the options carry
		// only the type-based context URL.
		PrimitiveSerializerOptions opts = PrimitiveSerializerOptions.with().contextURL(contextUrl).build();
		SerializerResult serializerResult = serializer.primitiveCollection(serviceMetadata, targetPrimitiveType,
			property, opts);

		// 3. configure the response
		response.setContent(serializerResult.getContent());
		response.setStatusCode(HttpStatusCode.OK.getStatusCode());
		response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
		if (request != null && request.getHeader("Preference-Applied") != null) {
			response.setHeader("Preference-Applied", request.getHeader("Preference-Applied"));
		}
		addStatisticsInformationToHeader(uriInfo, request, response);
	}

	@Override
	public void updatePrimitiveCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
		ContentType requestFormat, ContentType responseFormat)
		throws ODataApplicationException, ODataLibraryException {
		// Primitive collection updates are rejected with 501 without reading the body.
		ODataProcessorException odataProcessorException = new ODataProcessorException(
				ODataProcessorException.MessageKeys.NOT_IMPLEMENTED, "Not Implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));

		logger.error("Not Implemented", odataProcessorException);
		throw odataProcessorException;
	}

	@Override
	public void deletePrimitiveCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo)
		throws ODataApplicationException, ODataLibraryException {
		// Primitive collection deletes are rejected with 501.
		ODataProcessorException odataProcessorException = new ODataProcessorException(
				ODataProcessorException.MessageKeys.NOT_IMPLEMENTED, "Not Implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));

		logger.error("Not Implemented", odataProcessorException);
		throw odataProcessorException;
	}
}
