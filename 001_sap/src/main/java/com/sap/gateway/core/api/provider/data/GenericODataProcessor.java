/*
 * Serves OData requests by turning each Olingo processor callback into a call on the injected data
 * provider and serializing the provider's result with Olingo's EntityProvider. Outside a batch,
 * each operation calls the provider, rethrows any exception it reports, and builds a response with
 * provider headers, message header, statistics and Cache-Control added. In batch mode the same
 * operations only queue a request on the current batch task and return a placeholder 204;
 * executeBatch then sends every queued task to the provider in one call and rebuilds the real
 * responses through createOperationResponse. For back ends whose two version numbers are below 9
 * and 740, ETags are kept in the EtagUtils map under a key built by getEtagKey, and conditional
 * update and delete requests are checked against it. Instance fields such as batchTasks,
 * currentBatchTask, etagHeader and the batch If-Match values carry state from one call to a later
 * one, so the order of calls matters.
 */
package com.sap.gateway.core.api.provider.data;

import com.google.gson.stream.MalformedJsonException;
import com.sap.gateway.core.api.annotation.AnnotationElementFacade;
import com.sap.gateway.core.api.batch.IBatchResult;
import com.sap.gateway.core.api.batch.IBatchTask;
import com.sap.gateway.core.api.batch.ICountEntitySetParameter;
import com.sap.gateway.core.api.batch.ICreateEntityMediaParameter;
import com.sap.gateway.core.api.batch.ICreateEntityParameter;
import com.sap.gateway.core.api.batch.IDeleteEntityMediaParameter;
import com.sap.gateway.core.api.batch.IDeleteEntityParameter;
import com.sap.gateway.core.api.batch.IExecuteFunctionImportParameter;
import com.sap.gateway.core.api.batch.IParameter;
import com.sap.gateway.core.api.batch.IReadEntityComplexPropertyParameter;
import com.sap.gateway.core.api.batch.IReadEntityMediaParameter;
import com.sap.gateway.core.api.batch.IReadEntityParameter;
import com.sap.gateway.core.api.batch.IReadEntitySetParameter;
import com.sap.gateway.core.api.batch.IReadEntitySimplePropertyParameter;
import com.sap.gateway.core.api.batch.IReadExpandedEntityParameter;
import com.sap.gateway.core.api.batch.IReadExpandedEntitySetParameter;
import com.sap.gateway.core.api.batch.IRequest;
import com.sap.gateway.core.api.batch.IUpdateEntityMediaParameter;
import com.sap.gateway.core.api.batch.IUpdateEntityParameter;
import com.sap.gateway.core.api.batch.Method;
import com.sap.gateway.core.api.batch.impl.BatchTask;
import com.sap.gateway.core.api.batch.impl.CountEntitySetParameter;
import com.sap.gateway.core.api.batch.impl.CreateEntityMediaParameter;
import com.sap.gateway.core.api.batch.impl.CreateEntityParameter;
import com.sap.gateway.core.api.batch.impl.DeleteEntityMediaParameter;
import com.sap.gateway.core.api.batch.impl.DeleteEntityParameter;
import com.sap.gateway.core.api.batch.impl.ExecuteFunctionImportParameter;
import com.sap.gateway.core.api.batch.impl.ReadEntityComplexPropertyParameter;
import com.sap.gateway.core.api.batch.impl.ReadEntityMediaParameter;
import com.sap.gateway.core.api.batch.impl.ReadEntityParameter;
import com.sap.gateway.core.api.batch.impl.ReadEntitySetParameter;
import com.sap.gateway.core.api.batch.impl.ReadEntitySimplePropertyParameter;
import com.sap.gateway.core.api.batch.impl.ReadExpandedEntityParameter;
import com.sap.gateway.core.api.batch.impl.ReadExpandedEntitySetParameter;
import com.sap.gateway.core.api.batch.impl.Request;
import com.sap.gateway.core.api.batch.impl.UpdateEntityMediaParameter;
import com.sap.gateway.core.api.batch.impl.UpdateEntityParameter;
import com.sap.gateway.core.api.catalogService.delegate.ServerUrlAccessFacade;
import com.sap.gateway.core.api.catalogService.url.IServerUrl;
import com.sap.gateway.core.api.configuration.ApplicationConfigurationFacade;
import com.sap.gateway.core.api.configuration.BEPEdmProviderFacade;
import com.sap.gateway.core.api.dp.ExpandWriteCallback;
import com.sap.gateway.core.api.dp.TombstoneCallbackImpl;
import com.sap.gateway.core.api.enums.RequestType;
import com.sap.gateway.core.api.exception.BaseException;
import com.sap.gateway.core.api.exception.IGWException;
import com.sap.gateway.core.api.exception.IGWServiceException;
import com.sap.gateway.core.api.exception.TechnicalException;
import com.sap.gateway.core.api.logging.GWLogger;
import com.sap.gateway.core.api.logging.GatewayLogMessage;
import com.sap.gateway.core.api.message.MessageContainer;
import com.sap.gateway.core.api.producer.ErrorDocumentProducerFactory;
import com.sap.gateway.core.api.producer.HeaderMessageProducerFactory;
import com.sap.gateway.core.api.producer.IErrorDocumentProducer;
import com.sap.gateway.core.api.producer.IHeaderMessageProducer;
import com.sap.gateway.core.api.provider.model.AbstractModelProvider;
import com.sap.gateway.core.api.provider.model.CacheModelProvider;
import com.sap.gateway.core.api.sap.statistics.SapStatisticsProvider;
import com.sap.gateway.core.api.srvrepo.IServiceInfo;
import com.sap.gateway.core.api.tenant.ITenantProvider;
import com.sap.gateway.core.api.tenant.TenantProviderFacade;
import com.sap.gateway.core.api.util.DestinationInfoUtil;
import com.sap.gateway.core.api.util.EtagUtils;
import com.sap.gateway.core.api.util.ResourceInfoProviderUtil;
import com.sap.gateway.core.api.util.TraceUtil;
import com.sap.gateway.core.api.virusscan.VirusScanUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.olingo.odata2.api.ODataCallback;
import org.apache.olingo.odata2.api.batch.BatchHandler;
import org.apache.olingo.odata2.api.batch.BatchRequestPart;
import org.apache.olingo.odata2.api.batch.BatchResponsePart;
import org.apache.olingo.odata2.api.commons.HttpStatusCodes;
import org.apache.olingo.odata2.api.commons.InlineCount;
import org.apache.olingo.odata2.api.edm.EdmConcurrencyMode;
import org.apache.olingo.odata2.api.edm.EdmEntityContainer;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmEntityType;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmFacets;
import org.apache.olingo.odata2.api.edm.EdmFunctionImport;
import org.apache.olingo.odata2.api.edm.EdmMappable;
import org.apache.olingo.odata2.api.edm.EdmMultiplicity;
import org.apache.olingo.odata2.api.edm.EdmNavigationProperty;
import org.apache.olingo.odata2.api.edm.EdmProperty;
import org.apache.olingo.odata2.api.edm.EdmSimpleType;
import org.apache.olingo.odata2.api.edm.EdmSimpleTypeException;
import org.apache.olingo.odata2.api.edm.EdmSimpleTypeKind;
import org.apache.olingo.odata2.api.edm.EdmTypeKind;
import org.apache.olingo.odata2.api.edm.EdmTyped;
import org.apache.olingo.odata2.api.edm.provider.DataServices;
import org.apache.olingo.odata2.api.edm.provider.EdmProviderAccessor;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderBatchProperties;
import org.apache.olingo.odata2.api.ep.EntityProviderException;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.EntityProviderWriteProperties;
import org.apache.olingo.odata2.api.ep.callback.OnReadInlineContent;
import org.apache.olingo.odata2.api.ep.callback.ReadEntryResult;
import org.apache.olingo.odata2.api.ep.callback.ReadFeedResult;
import org.apache.olingo.odata2.api.ep.callback.TombstoneCallback;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.exception.ODataApplicationException;
import org.apache.olingo.odata2.api.exception.ODataBadRequestException;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.api.exception.ODataNotImplementedException;
import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.processor.ODataErrorContext;
import org.apache.olingo.odata2.api.processor.ODataRequest;
import org.apache.olingo.odata2.api.processor.ODataResponse;
import org.apache.olingo.odata2.api.processor.ODataSingleProcessor;
import org.apache.olingo.odata2.api.uri.ExpandSelectTreeNode;
import org.apache.olingo.odata2.api.uri.KeyPredicate;
import org.apache.olingo.odata2.api.uri.PathInfo;
import org.apache.olingo.odata2.api.uri.PathSegment;
import org.apache.olingo.odata2.api.uri.UriInfo;
import org.apache.olingo.odata2.api.uri.UriParser;
import org.apache.olingo.odata2.api.uri.info.DeleteUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetComplexPropertyUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetEntityCountUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetEntitySetCountUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetEntitySetUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetEntityUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetFunctionImportUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetMediaResourceUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetMetadataUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetServiceDocumentUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetSimplePropertyUriInfo;
import org.apache.olingo.odata2.api.uri.info.PostUriInfo;
import org.apache.olingo.odata2.api.uri.info.PutMergePatchUriInfo;
import org.apache.olingo.odata2.core.ODataRequestImpl;
import org.apache.olingo.odata2.core.ep.BasicEntityProvider;
import org.apache.olingo.odata2.core.rest.ODataExceptionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the Olingo single processor, overriding its read, write, batch and document callbacks.
 * Errors whose cause is an IGWException are rethrown as ODataApplicationException carrying that
 * exception's HTTP status and error code, and most paths first test the message for an outdated
 * metadata cache and clear the cache when it matches.
 */
public class GenericODataProcessor extends ODataSingleProcessor {
	/**
	 * Default charset
	 */
	private static final String DEFAULT_CHARSET = "utf-8";

	/**
	 * HTTP Header Name "Slug".
	 */
	private static final String HTTP_HEADER_SLUG = "slug";

	/**
	 * Custom query option whose presence, not its value, makes isDeltaRequest true;
	 * getEntityProviderWriteProperties then adds a tombstone callback built from the deleted
	 * entities and the delta token.
	 */
	public static final String CUSTOM_QUERY_OPTION_DELTATOKEN = "!deltatoken";

	/**
	 * Response header for messages
	 */
	private static final String SAP_HEADER_MESSAGE = "sap-message";

	/**
	 * Service data
	 */
	private IServiceInfo service;

	/**
	 * Data provider class
	 */
	private IDataProvider dataProvider;

	/**
	 * Generic processors use GW specific logger.
	 */
	private final GWLogger gwlog;

	/**
	 * One task per batch part, appended by createBatchTask in the order executeBatch reads the
	 * parts; the task of a part that is answered at once (error or $metadata) is removed again so
	 * each remaining task lines up with an entry of dataProviderResponseIndexes.
	 */
	private List<IBatchTask> batchTasks;
	/**
	 * Task that addRequestAndExit appends queued requests to; createBatchTask must set it before
	 * the handler dispatches a part, because every batch-mode operation dereferences it.
	 */
	private BatchTask currentBatchTask;
	/**
	 * Scans uploaded media bytes and parsed entries before they are queued or handed to the data
	 * provider; a scan that fails ends the request before the provider sees the data.
	 */
	private VirusScanUtil virusScanUtil;
	/**
	 * Location value put on every queued placeholder response. Empty until a batched createEntity
	 * sets it to the entity set name with a dummy key, for example Orders(OrderId=1), and it then
	 * stays for later placeholders of the same instance.
	 */
	private String mockedLocationHeader = "";
	/**
	 * ETag handed from the step that learns it to the step that writes the response;
	 * getEntityResponse adds it as a header and sets it back to null, so each value applies to one
	 * response only.
	 */
	private String etagHeader = null;
	/**
	 * If-Match value of a batched READ_ENTITY part, set by createOperationResponse and read and
	 * reset by updateEtagResponse.
	 */
	private String batchIfMatch = null;
	/**
	 * If-None-Match value of a batched READ_ENTITY part; set and consumed in the same way as
	 * batchIfMatch.
	 */
	private String batchIfNonMatch = null;
	/**
	 * While true, updateEtagResponse ignores the outer request headers and takes the conditional
	 * values from the batch fields; it is set to false again at the end of that method.
	 */
	private boolean isBatchRequest = false;

	/**
	 * (?s) lets the dots cross line breaks, so any message containing the whole word "Metadata
	 * cache" followed somewhere later by the whole word "outdated" matches, for example "The
	 * Metadata cache is outdated".
	 */
	private static final String METADATA_OUTDATED = "(?s).*\\bMetadata cache\\b.*\\boutdated\\b.*";
	/**
	 * Message text compared case-insensitively with an exception message; a match also clears the
	 * service's metadata cache.
	 */
	private static final String BEP_003 = "/IWBEP/CM_MGW_RT/003";

	/* Metadata validation code */
	private static final String METADATA_VALIDATION = "METADATA_VALIDATION";

	/**
	 * Standard conditional request and response header names, looked up on the request context and
	 * set on responses.
	 */
	private final static String IF_MATCH = "If-Match";
	private final static String IF_NONE_MATCH = "If-None-Match";
	private final static String ETAG = "ETag";
	/**
	 * Keys of the back-end version map and of the context parameters passed to the data provider;
	 * both values are parsed with Integer.parseInt when the ETag rules are checked.
	 */
	private final static String BEP_SP_VERSION = "bep_sp_version";
	private final static String BEP_NW_VERSION = "bep_nw_version";
	/**
	 * Context parameter holding the string "true" or "false"; null means the parameter was not set
	 * and selects the default path in readEntityMedia and readMetadata.
	 */
	private final static String IS_WEBCACHING_ENABLED = "isWebCachingEnabled";
	/**
	 * This parameter and the two below must all be present before a cached resource entry is
	 * compared with the context token.
	 */
	private final static String SAPBC = "sap-context-token";
	private final static String SAP_LANGUAGE = "sap-language";
	private final static String SAP_CLIENT = "sap-client";
	/**
	 * Cache-Control values: NO_CACHE_CONTROL is the default for data responses, NOCACHE asks
	 * clients to revalidate, and MAX_AGE allows caching for 31536000 seconds, which is 365 days of
	 * 86400 seconds.
	 */
	private static final String CACHE_CONTROL = "Cache-Control";
	private static final String NO_CACHE_CONTROL = "no-store, no-cache";
	private final static String LAST_MODIFIED = "last-modified";
	private final static String NOCACHE = "max-age=0";
	private final static String MAX_AGE = "max-age=31536000";
	private final static String TRUE = "true";
	private final static String FALSE = "false";

	/**
	 * Suffixes and prefix used to build the resource path whose String.hashCode is the key into
	 * the resource info map in readEntityMedia and readMetadata.
	 */
	private final static String METADATA = "/$metadata";
	private final static String VALUE = "/$value";
	private final static String PREFIX = "CATALOGSERVICE;v=2/";
	/**
	 * Context parameter and response header carrying the system name, and the request header with
	 * the system id that getSapSystemForSid resolves.
	 */
	private final static String SAPSYSTEM = "sap-system";
	private final static String SAPSID = "sap-sid";
	private static final String HYBRIDATAPROVIDER = "HybridDataProvider";
	/**
	 * Helper that fills and writes the statistics headers; shared by all methods of this instance.
	 */
	SapStatisticsProvider sapstatProvider = new SapStatisticsProvider();
	private static Logger log = LoggerFactory.getLogger(GenericODataProcessor.class);

	/**
	 * Refreshed by initializeConfiguration before each use; false turns off facet validation in
	 * the read and write properties built here.
	 */
	private boolean isValidation;

	/**
	 * Version entries for this service's tenant and destination as found by getBepVersion; an
	 * empty map when none are cached, in which case the ETag map logic is skipped.
	 */
	protected HashMap<String, String> bepVersion;

	/**
	 * Read anew each time it is called, so a change of the configuration switch is seen by the
	 * next serialization without building a new processor.
	 */
	private void initializeConfiguration() {
		// Reads the metadata validation switch; validation stays on if it cannot be read
		try {
			isValidation = ApplicationConfigurationFacade.getConfigurationValueStatus(METADATA_VALIDATION);
		} catch (TechnicalException e) {
			isValidation = true;
		}
	}

	/**
	 * Precondition-failed response prepared by compareEtagValues through setEtagResponse; returned
	 * by getEtagResponse when checkEtagFailedCondition holds, and kept until the next failure
	 * replaces it.
	 */
	private ODataResponse etagDeleteResponse;

	/**
	 * @param service
	 *            service details
	 * @param dataProvider
	 *            data provider from provider map
	 */
	public GenericODataProcessor(IServiceInfo service, IDataProvider dataProvider) {
		this.service = service;
		this.dataProvider = dataProvider;
		// The logger is bound to the service so its debug and error output can be attributed to
		// it.
		this.gwlog = new GWLogger(GenericODataProcessor.class.getName(), service);

		this.batchTasks = new ArrayList<IBatchTask>();
		this.currentBatchTask = null;

		this.virusScanUtil = new VirusScanUtil(service);

		// Snapshot of the cached back-end versions taken at construction; readMetadata reloads it,
		// while other methods reload it only when it is null.
		this.bepVersion = getBepVersion();
	}

	Map<String, String> destVersion = new HashMap<String, String>();

	/**
	 * Runs a function import. In batch mode the call is queued and a placeholder is returned;
	 * otherwise the validation switch, the content type and the two version entries are placed in
	 * the context for the data provider, and getFunctionImportResponse serializes what the
	 * provider returns.
	 */
	@Override
	public ODataResponse executeFunctionImport(GetFunctionImportUriInfo uriInfo, String contentType)
			throws ODataException {
		if (gwlog.isDebug()) {
			gwlog.debug("executeFunctionImport: " + TraceUtil.getFunctionImportLog(uriInfo.getFunctionImport())
					+ ", content type = " + (contentType == null ? "<null>" : contentType) + "backendVersion = "
					+ this.bepVersion);
		}
		// Must run before the context parameter "validation" is set below, since that value comes
		// from isValidation.
		initializeConfiguration();
		try {
			Map<String, Object> sapStatMap = null;
			ODataContext context = getContext();
			if (this.bepVersion == null)
				this.bepVersion = getBepVersion();
			// Batch mode only records the request; the real result is produced later by
			// createOperationResponse once executeBatch has run all tasks.
			if (this.getContext().isInBatchMode()) {
				IExecuteFunctionImportParameter parameter = new ExecuteFunctionImportParameter(uriInfo, contentType,
						getContext());
				ODataResponse response = addRequestAndExit(Method.EXECUTE_FUNCTION_IMPORT, parameter);
				// Reads the statistics maps from the batch parent context, so this call depends on
				// the context having a batch parent.
				setSapStatisticsForBatchRequest(this.getContext(), sapStatMap, response);
				return response;
			} else {
				this.getContext().setParameter("validation", isValidation);
				this.getContext().setParameter("Content-Type", contentType);

				// When no version entries were cached these parameters are set to null, because
				// HashMap.get returns null for absent keys.
				context.setParameter(BEP_SP_VERSION, this.bepVersion.get(BEP_SP_VERSION));
				context.setParameter(BEP_NW_VERSION, this.bepVersion.get(BEP_NW_VERSION));
				IDataProviderResponse dataProviderResponse = this.dataProvider.executeFunctionImport(uriInfo,
						this.getContext());
				// A provider error is rethrown here, before any serialization, so a failed call
				// never produces a partial response.
				checkDataProviderResponseException(dataProviderResponse);
				return getFunctionImportResponse(uriInfo, dataProviderResponse, contentType);
			}
		} catch (ODataException e) {
			IGWException IGWe = null;
			// Only an IGWException cause carries an HTTP status and an error code; they become the
			// status and code of the ODataApplicationException, while any other ODataException is
			// rethrown unchanged.
			if (null != e.getCause() && e.getCause() instanceof IGWException) {
				IGWe = (IGWException) e.getCause();
			}
			if (null != IGWe) {
				throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
						IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
						IGWe);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Serves the raw $value of a simple property. When the URI resolved to a function import, the
	 * function import is executed instead and its URI info is cast to GetFunctionImportUriInfo.
	 */
	@Override
	public ODataResponse readEntitySimplePropertyValue(GetSimplePropertyUriInfo uriInfo, String contentType)
			throws ODataException {
		if (gwlog.isDebug()) {
			gwlog.debug("readEntitySimplePropertyValue(): " + TraceUtil.getEntitySetLog(uriInfo.getStartEntitySet())
					+ ", " + TraceUtil.getPropertyPathLog(uriInfo.getPropertyPath()) + ", content type = "
					+ (contentType == null ? "<null>" : contentType));
		}

		try {
			Map<String, Object> sapStatMap = null;
			ODataContext context = getContext();
			IDataProviderResponse dataProviderResponse;
			if (uriInfo.getFunctionImport() == null) {
				if (this.getContext().isInBatchMode()) {
					IReadEntitySimplePropertyParameter parameter = new ReadEntitySimplePropertyParameter(uriInfo,
							contentType, getContext());
					ODataResponse response = addRequestAndExit(Method.READ_ENTITY_SIMPLE_PROPERTY, parameter);
					setSapStatisticsForBatchRequest(context, sapStatMap, response);
					return response;
				} else {
					this.getContext().setParameter("Content-Type", contentType);
					dataProviderResponse = this.dataProvider.readEntitySimpleProperty(uriInfo, this.getContext());
				}
			} else {
				if (this.getContext().isInBatchMode()) {
					IExecuteFunctionImportParameter parameter = new ExecuteFunctionImportParameter(
							(GetFunctionImportUriInfo) uriInfo, contentType, getContext());
					ODataResponse response = addRequestAndExit(Method.EXECUTE_FUNCTION_IMPORT, parameter);
					setSapStatisticsForBatchRequest(context, sapStatMap, response);
					return response;
				} else {
					this.getContext().setParameter("Content-Type", contentType);
					dataProviderResponse = this.dataProvider.executeFunctionImport((GetFunctionImportUriInfo) uriInfo,
							this.getContext());
				}
			}
			checkDataProviderResponseException(dataProviderResponse);
			// The provider result is written as the plain value of the last property in the path.
			return getReadEntitySimplePropertyValueResponse(uriInfo, dataProviderResponse);
		} catch (ODataException e) {
			IGWException IGWe = null;
			if (null != e.getCause() && e.getCause() instanceof IGWException) {
				IGWe = (IGWException) e.getCause();
			}
			// Clears the service's metadata cache when the message says it is outdated, then
			// continues with the normal rethrow below.
			checkMetadataOutdatedException(e);
			if (null != IGWe) {
				throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
						IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
						IGWe);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Writes the raw value of the last property in the path; for the path Address/City the value
	 * of City is written. Status is 200 and Cache-Control follows the provider's cacheOnClient
	 * setting.
	 */
	private ODataResponse getReadEntitySimplePropertyValueResponse(GetSimplePropertyUriInfo uriInfo,
			IDataProviderResponse dataProviderResponse) throws ODataException, EntityProviderException {
		// Always null here; setSapStatistics ignores the passed value and takes the statistics map
		// from the context.
		Map<String, Object> sapStatMap = null;
		List<EdmProperty> propertyPath = uriInfo.getPropertyPath();
		Object resultProperty = dataProviderResponse.getResultProperty(propertyPath);
		ODataResponse.ODataResponseBuilder responseBuilder = ODataResponse.fromResponse(
				EntityProvider.writePropertyValue(propertyPath.get(propertyPath.size() - 1), resultProperty));
		responseBuilder.status(HttpStatusCodes.OK);
		setCacheControlHeader(responseBuilder, dataProviderResponse);
		// Returns the response produced by setSapStatistics, which may differ from the built one
		// because statistics headers are added to it.
		return setSapStatistics(getContext(), sapStatMap, responseBuilder.build());
	}

	/**
	 * Delegates to the inherited default implementation; no data provider call is made for
	 * deleting a property value.
	 */
	@Override
	public ODataResponse deleteEntitySimplePropertyValue(DeleteUriInfo uriInfo, String contentType)
			throws ODataException {
		return super.deleteEntitySimplePropertyValue(uriInfo, contentType);
	}

	/**
	 * Serves a simple property in the requested format (XML or JSON) rather than as a raw value;
	 * the branches for batch mode and function imports match readEntitySimplePropertyValue.
	 */
	@Override
	public ODataResponse readEntitySimpleProperty(GetSimplePropertyUriInfo uriInfo, String contentType)
			throws ODataException {
		if (gwlog.isDebug()) {
			gwlog.debug("readEntitySimpleProperty(): " + TraceUtil.getEntitySetLog(uriInfo.getStartEntitySet()) + ", "
					+ TraceUtil.getPropertyPathLog(uriInfo.getPropertyPath()) + ", content type = "
					+ (contentType == null ? "<null>" : contentType));
		}

		try {
			Map<String, Object> sapStatMap = null;
			ODataContext context = getContext();
			IDataProviderResponse dataProviderResponse;
			if (uriInfo.getFunctionImport() == null) {
				if (this.getContext().isInBatchMode()) {
					IReadEntitySimplePropertyParameter parameter = new ReadEntitySimplePropertyParameter(uriInfo,
							contentType, getContext());
					ODataResponse response = addRequestAndExit(Method.READ_ENTITY_SIMPLE_PROPERTY, parameter);
					setSapStatisticsForBatchRequest(context, sapStatMap, response);
					return response;
				} else {
					this.getContext().setParameter("Content-Type", contentType);
					dataProviderResponse = this.dataProvider.readEntitySimpleProperty(uriInfo, this.getContext());
				}
			} else {
				if (this.getContext().isInBatchMode()) {
					IExecuteFunctionImportParameter parameter = new ExecuteFunctionImportParameter(
							(GetFunctionImportUriInfo) uriInfo, contentType, getContext());
					ODataResponse response = addRequestAndExit(Method.EXECUTE_FUNCTION_IMPORT, parameter);
					setSapStatisticsForBatchRequest(context, sapStatMap, response);
					return response;
				} else {
					this.getContext().setParameter("Content-Type", contentType);
					dataProviderResponse = this.dataProvider.executeFunctionImport((GetFunctionImportUriInfo) uriInfo,
							this.getContext());
				}
			}
			checkDataProviderResponseException(dataProviderResponse);
			return getReadEntitySimplePropertyResponse(uriInfo, dataProviderResponse, contentType);
		} catch (ODataException e) {
			IGWException IGWe = null;
			if (null != e.getCause() && e.getCause() instanceof IGWException) {
				IGWe = (IGWException) e.getCause();
			}

			checkMetadataOutdatedException(e);

			if (null != IGWe) {
				throw
						new ODataApplicationException(e.getMessage(), Locale.getDefault(),
								IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
								IGWe);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Writes the last property of the path in the requested content type, then adds Cache-Control,
	 * provider headers and statistics headers to a 200 response.
	 */
	private ODataResponse getReadEntitySimplePropertyResponse(GetSimplePropertyUriInfo uriInfo,
			IDataProviderResponse dataProviderResponse, String contentType)
			throws ODataException, EntityProviderException {
		Map<String, Object> sapStatMap = null;
		List<EdmProperty> propertyPath = uriInfo.getPropertyPath();
		Object resultProperty = dataProviderResponse.getResultProperty(propertyPath);
		ODataResponse.ODataResponseBuilder responseBuilder = ODataResponse.fromResponse(
				EntityProvider.writeProperty(contentType, propertyPath.get(propertyPath.size() - 1), resultProperty));
		setCacheControlHeader(responseBuilder, dataProviderResponse);
		responseBuilder.status(HttpStatusCodes.OK);
		// Called without a response only to update the timing entries of the context's statistics
		// map, so they are current when setHeaders adds the statistics headers.
		setSapStatistics(getContext(), sapStatMap, null);
		setHeaders(responseBuilder, dataProviderResponse, contentType);
		return responseBuilder.build();
	}

	/**
	 * Reads a media resource. With isWebCachingEnabled unset the provider is called directly.
	 * "true" leads to a one-year max-age only when the context token equals the first field of the
	 * cached resource entry for this path, and every other case leads to max-age=0. The chosen
	 * value is handed to the provider as a context parameter, not written to the response here.
	 */
	@Override
	public ODataResponse readEntityMedia(GetMediaResourceUriInfo uriInfo, String contentType) throws ODataException {
		String srvpath = null;
		String tenantId = null;
		ITenantProvider tenantProvider;
		String uri = null;
		ODataContext context = getContext();

		if (gwlog.isDebug()) {
			gwlog.debug("readEntityMedia: " + TraceUtil.getEntitySetLog(uriInfo.getStartEntitySet())
					+ ", content type = " + (contentType == null ? "<null>" : contentType));
		}

		try {
			Map<String, Object> sapStatMap = null;
			IDataProviderResponse dataProviderResponse;
			if (uriInfo.getFunctionImport() == null) {
				if (this.getContext().isInBatchMode()) {
					IReadEntityMediaParameter parameter = new ReadEntityMediaParameter(uriInfo, contentType,
							getContext());
					ODataResponse response = addRequestAndExit(Method.READ_ENTITY_MEDIA, parameter);
					setSapStatistics(getContext(), sapStatMap, response);
					return response;
				} else {

					// Read once here and compared as a string; a value of Boolean type in this
					// parameter would fail the cast.
					String isWebCachingEnabled = (String) this.getContext().getParameter(IS_WEBCACHING_ENABLED);

					if (getContext().getParameter(IS_WEBCACHING_ENABLED) == null) {
						this.getContext().setParameter("Content-Type", contentType);
						dataProviderResponse = this.dataProvider.readEntityMedia(uriInfo, this.getContext());
					} else {
						// For "false" this only sets the parameters; the provider is then called
						// by the else branch of the "true" test below, which also handles any
						// value other than "true" or "false".
						if (FALSE.equals(isWebCachingEnabled)) {
							this.getContext().setParameter(CACHE_CONTROL, NOCACHE);
							this.getContext().setParameter("Content-Type", contentType);
						}

						if (TRUE.equals(isWebCachingEnabled)) {

							// All three of the context token, language and client parameters are
							// needed; if any is missing the branch further down falls back to
							// max-age=0.
							if (null != context.getParameter(SAPBC) && null != context.getParameter(SAP_LANGUAGE)
									&& null != context.getParameter(SAP_CLIENT)) {
								tenantProvider = TenantProviderFacade.getTenantProvider();
								tenantId = tenantProvider.loadTenantID();
								Map<Integer, String> resourceMap = ResourceInfoProviderUtil
										.getResourceInfo(tenantId);

								uri = context.getPathInfo().getRequestUri().toString();
								String[] sub = uri.split("/");

								srvpath = PREFIX + sub[6] + VALUE;

								// The resource map is keyed by the String.hashCode of the path, so
								// the same path text always gives the same key.
								int Key = srvpath.hashCode();
								if (resourceMap != null) {

									if (resourceMap.get(Key) != null) {

										// Each entry is a ";"-separated string whose first field
										// is compared with the context token; equality means the
										// cached resource is still current and may be cached for a
										// year.
										String[] val = resourceMap.get(Key).split(";");

										if (val[0].equals(context.getParameter(SAPBC))) {

											this.getContext().setParameter(CACHE_CONTROL, MAX_AGE);
											this.getContext().setParameter("Content-Type", contentType);
											dataProviderResponse = this.dataProvider.readEntityMedia(uriInfo,
													this.getContext());

										} else {
											this.getContext().setParameter(CACHE_CONTROL, NOCACHE);
											this.getContext().setParameter("Content-Type", contentType);
											dataProviderResponse = this.dataProvider.readEntityMedia(uriInfo,
													this.getContext());
										}

									} else {
										this.getContext().setParameter(CACHE_CONTROL, NOCACHE);
										this.getContext().setParameter("Content-Type", contentType);
										dataProviderResponse = this.dataProvider.readEntityMedia(uriInfo,
												this.getContext());
									}
								} else {
									this.getContext().setParameter(CACHE_CONTROL, NOCACHE);
									this.getContext().setParameter("Content-Type", contentType);
									dataProviderResponse = this.dataProvider.readEntityMedia(uriInfo,
											this.getContext());
								}

							} else {
								this.getContext().setParameter(CACHE_CONTROL, NOCACHE);
								this.getContext().setParameter("Content-Type", contentType);
								dataProviderResponse = this.dataProvider.readEntityMedia(uriInfo, this.getContext());

							}

						} else {

							this.getContext().setParameter(CACHE_CONTROL, NOCACHE);
							this.getContext().setParameter("Content-Type", contentType);
							dataProviderResponse = this.dataProvider.readEntityMedia(uriInfo, this.getContext());

						}
					}

				}
			} else {
				if (this.getContext().isInBatchMode()) {
					IExecuteFunctionImportParameter parameter = new ExecuteFunctionImportParameter(
							(GetFunctionImportUriInfo) uriInfo, contentType, getContext());
					ODataResponse response = addRequestAndExit(Method.EXECUTE_FUNCTION_IMPORT, parameter);
					setSapStatisticsForBatchRequest(this.getContext(), sapStatMap, response);
					return response;
				} else {
					this.getContext().setParameter("Content-Type", contentType);
					dataProviderResponse = this.dataProvider.executeFunctionImport((GetFunctionImportUriInfo) uriInfo,
							this.getContext());
				}
			}
			// For every non-batch path the provider response is checked and serialized the same
			// way, whichever caching branch was taken.
			checkDataProviderResponseException(dataProviderResponse);
			return getEntityMediaResponse(contentType, dataProviderResponse);
		} catch (ODataException e) {
			IGWException IGWe = null;
			if (null != e.getCause() && e.getCause() instanceof IGWException) {
				IGWe = (IGWException) e.getCause();
			}
			checkMetadataOutdatedException(e);
			if (null != IGWe) {
				throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
						IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
						IGWe);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Needs both the mime type and the bytes; if either is null a bare ODataException is logged
	 * and thrown. A NOT_MODIFIED status from the provider turns the response into 304 with the
	 * entity removed, otherwise it is 200.
	 */
	private ODataResponse getEntityMediaResponse(String contentType, IDataProviderResponse dataProviderResponse)
			throws EntityProviderException, ODataException {
		byte[] binaryData = dataProviderResponse.getResultEntityMediaValue();
		String mimeType = dataProviderResponse.getResultEntityMediaType();
		Map<String, Object> sapStatMap = null;
		HttpStatusCodes statusCode = dataProviderResponse.getStatusCode();
		boolean if_modified_since = false;

		if (statusCode != null && statusCode.equals(HttpStatusCodes.NOT_MODIFIED)) {
			if_modified_since = true;
		}
		if ((mimeType != null) && (binaryData != null)) {
			ODataResponse.ODataResponseBuilder responseBuilder = ODataResponse
					.fromResponse(EntityProvider.writeBinary(mimeType, binaryData));

			// Status is set to 200 first and overwritten below, so the 304 case also loses the
			// body written by writeBinary.
			responseBuilder.status(HttpStatusCodes.OK);

			if (if_modified_since) {
				responseBuilder.status(HttpStatusCodes.NOT_MODIFIED);
				responseBuilder.entity(null);
			}

			setSapStatistics(getContext(), sapStatMap, null);
			setHeaders(responseBuilder, dataProviderResponse, contentType);
			setCacheControlHeader(responseBuilder, dataProviderResponse);
			return responseBuilder.build();
		} else {
			ODataException exception = new ODataException();
			LoggerFactory.getLogger(GenericODataProcessor.class).error(exception.getMessage(), exception);
			throw exception;
		}
	}

	/**
	 * Replaces the media content of an entity. Entity types without a stream are rejected with 400
	 * before the body is read. The whole body is buffered, scanned, and then queued or passed to
	 * the provider.
	 */
	@Override
	public ODataResponse updateEntityMedia(PutMergePatchUriInfo uriInfo, InputStream content, String requestContentType,
			String contentType) throws ODataException {
		if (gwlog.isDebug()) {
			gwlog.debug("updateEntityMedia: " + TraceUtil.getEntitySetLog(uriInfo.getStartEntitySet())
					+ ", content type = " + (contentType == null ? "<null>" : contentType));
		}

		try {
			EdmEntitySet entitySet = uriInfo.getTargetEntitySet();
			ODataContext context = getContext();
			Map<String, Object> sapStatMap = null;
			if (!entitySet.getEntityType().hasStream()) {
				ODataBadRequestException exception = new ODataBadRequestException(ODataBadRequestException.COMMON);
				LoggerFactory.getLogger(GenericODataProcessor.class).error(exception.getMessage(), exception);
				throw exception;
			}
			byte[] bufferedBytes = null;
			try {
				// Reads the full request body into memory; an I/O failure becomes an
				// ODataException and goes through the error mapping below.
				bufferedBytes = IOUtils.toByteArray(content);
			} catch (IOException e) {
				throw new ODataException(e);
			}

			// The scan consumes its own stream over the buffer, and content is replaced by a fresh
			// stream over the same bytes because the original stream has already been read to its
			// end.
			InputStream scanInputStream = new ByteArrayInputStream(bufferedBytes);
			this.virusScanUtil.scanStream(scanInputStream);
			content = new ByteArrayInputStream(bufferedBytes);

			if (this.getContext().isInBatchMode()) {
				IUpdateEntityMediaParameter parameter = new UpdateEntityMediaParameter(uriInfo, content,
						requestContentType, getContext());
				ODataResponse response = addRequestAndExit(Method.UPDATE_ENTITY_MEDIA, parameter);
				setSapStatisticsForBatchRequest(context, sapStatMap, response);
				return response;
			} else {
				this.getContext().setParameter("Content-Type", contentType);
				IDataProviderResponse dataProviderResponse = this.dataProvider.updateEntityMedia(uriInfo, content,
						requestContentType, this.getContext());
				checkDataProviderResponseException(dataProviderResponse);
				// Media updates answer with 204 No Content through getEntityResponse.
				return getEntityResponse(contentType, dataProviderResponse);
			}
		} catch (ODataException e) {
			IGWException IGWe = null;
			if (null != e.getCause() && e.getCause() instanceof IGWException) {
				IGWe = (IGWException) e.getCause();
			}

			checkMetadataOutdatedException(e);

			if (null != IGWe) {
				throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
						IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
						IGWe);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Builds the 204 No Content answer used for updates, deletes and media writes, adding provider
	 * headers and the pending ETag; etagHeader is cleared so the value cannot appear on a later
	 * response.
	 */
	private ODataResponse getEntityResponse(String contentType, IDataProviderResponse dataProviderResponse)
			throws ODataException {
		ODataResponse.ODataResponseBuilder responseBuilder = ODataResponse.status(HttpStatusCodes.NO_CONTENT);
		Map<String, Object> sapStatMap = null;
		setSapStatistics(getContext(), sapStatMap, null);
		setHeaders(responseBuilder, dataProviderResponse, contentType);

		if (this.etagHeader != null) {
			responseBuilder.header(ETAG, this.etagHeader);
			this.etagHeader = null;
		}

		return responseBuilder.build();
	}

	/**
	 * Deletes a media resource; batch mode queues it and direct mode answers with 204 from
	 * getEntityResponse.
	 */
	@Override
	public ODataResponse deleteEntityMedia(DeleteUriInfo uriInfo, String contentType) throws ODataException {
		if (gwlog.isDebug()) {
			gwlog.debug("deleteEntityMedia: " + TraceUtil.getEntitySetLog(uriInfo.getStartEntitySet())
					+ ", content type = " + (contentType == null ? "<null>" : contentType));
		}

		try {
			Map<String, Object> sapStatMap = null;
			if (this.getContext().isInBatchMode()) {
				IDeleteEntityMediaParameter parameter = new DeleteEntityMediaParameter(uriInfo, contentType,
						getContext());
				ODataResponse response = addRequestAndExit(Method.DELETE_ENTITY_MEDIA, parameter);
				setSapStatistics(getContext(), sapStatMap, response);
				return response;
			} else {
				this.getContext().setParameter("Content-Type", contentType);
				IDataProviderResponse dataProviderResponse = this.dataProvider.deleteEntityMedia(uriInfo,
						this.getContext());
				checkDataProviderResponseException(dataProviderResponse);
				return getEntityResponse(contentType, dataProviderResponse);
			}
		} catch (ODataException e) {
			IGWException IGWe = null;
			if (null != e.getCause() && e.getCause() instanceof IGWException) {
				IGWe = (IGWException) e.getCause();
			}

			if (null != IGWe) {
				throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
						IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
						IGWe);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Serves a complex property, with the same batch and function import branches as the simple
	 * property reads.
	 */
	@Override
	public ODataResponse readEntityComplexProperty(GetComplexPropertyUriInfo uriInfo, String contentType)
			throws ODataException {
		if (gwlog.isDebug()) {
			gwlog.debug("readEntityComplexProperty: " + TraceUtil.getEntitySetLog(uriInfo.getStartEntitySet()) + ", "
					+ TraceUtil.getPropertyPathLog(uriInfo.getPropertyPath()) + ", content type = "
					+ (contentType == null ? "<null>" : contentType));
		}

		try {
			Map<String, Object> sapStatMap = null;
			ODataContext context = getContext();
			IDataProviderResponse dataProviderResponse;
			if (uriInfo.getFunctionImport() == null) {
				if (this.getContext().isInBatchMode()) {
					IReadEntityComplexPropertyParameter parameter = new ReadEntityComplexPropertyParameter(uriInfo,
							contentType, getContext());
					ODataResponse response = addRequestAndExit(Method.READ_ENTITY_COMPLEX_PROPERTY, parameter);
					setSapStatistics(context, sapStatMap, response);
					return response;
				} else {
					this.getContext().setParameter("Content-Type", contentType);
					dataProviderResponse = this.dataProvider.readEntityComplexProperty(uriInfo, this.getContext());
				}
			} else {
				if (this.getContext().isInBatchMode()) {
					IExecuteFunctionImportParameter parameter = new ExecuteFunctionImportParameter(
							(GetFunctionImportUriInfo) uriInfo, contentType, getContext());
					ODataResponse response = addRequestAndExit(Method.EXECUTE_FUNCTION_IMPORT, parameter);
					setSapStatisticsForBatchRequest(this.getContext(), sapStatMap, response);
					return response;
				} else {
					this.getContext().setParameter("Content-Type", contentType);
					dataProviderResponse = this.dataProvider.executeFunctionImport((GetFunctionImportUriInfo) uriInfo,
							this.getContext());
				}
			}
			checkDataProviderResponseException(dataProviderResponse);
			return getEntityComplexPropertyResponse(uriInfo, contentType, dataProviderResponse);
		} catch (ODataException e) {
			IGWException IGWe = null;
			if (null != e.getCause() && e.getCause() instanceof IGWException) {
				IGWe = (IGWException) e.getCause();
			}
			checkMetadataOutdatedException(e);
			if (null != IGWe) {
				throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
						IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
						IGWe);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Writes the last property of the path in the requested format with status 200, then
	 * statistics, provider headers and Cache-Control.
	 */
	private ODataResponse getEntityComplexPropertyResponse(GetComplexPropertyUriInfo uriInfo,
			String contentType, IDataProviderResponse dataProviderResponse)
			throws ODataException, EntityProviderException {
		Map<String, Object> sapStatMap = null;
		List<EdmProperty> propertyPath = uriInfo.getPropertyPath();
		Object resultProperty = dataProviderResponse.getResultProperty(propertyPath);
		ODataResponse.ODataResponseBuilder responseBuilder = ODataResponse.fromResponse(
				EntityProvider.writeProperty(contentType, propertyPath.get(propertyPath.size() - 1), resultProperty));
		responseBuilder.status(HttpStatusCodes.OK);
		setSapStatistics(getContext(), sapStatMap, null);
		setHeaders(responseBuilder, dataProviderResponse, contentType);
		setCacheControlHeader(responseBuilder, dataProviderResponse);
		return responseBuilder.build();
	}

	/**
	 * Reads an entity set, choosing readEntitySet or readExpandedEntitySet by whether $expand is
	 * empty, or running the function import the URI resolved to. A ready ODataResponse from the
	 * provider is returned as it is, with only statistics headers added.
	 */
	@Override
	public ODataResponse readEntitySet(GetEntitySetUriInfo uriInfo, String contentType) throws ODataException {
		if (gwlog.isDebug()) {
			gwlog.debug("readEntitySet: " + TraceUtil.getEntitySetLog(uriInfo.getStartEntitySet()) + ", content type = "
					+ (contentType == null ? "<null>" : contentType));
		}

		try {
			ODataContext context = getContext();
			Map<String, Object> sapStatMap = null;
			IDataProviderResponse dataProviderResponse;
			if (uriInfo.getFunctionImport() == null) {
				if (uriInfo.getExpand().isEmpty()) {
					if (this.getContext().isInBatchMode()) {
						IReadEntitySetParameter parameter = new ReadEntitySetParameter(uriInfo, contentType,
								getContext());
						ODataResponse odataResponse = addRequestAndExit(Method.READ_ENTITY_SET, parameter);
						setStatistics(context, odataResponse);
						return odataResponse;
					} else {
						this.getContext().setParameter("Content-Type", contentType);
						dataProviderResponse = this.dataProvider.readEntitySet(uriInfo, this.getContext());
					}
				} else {
					if (this.getContext().isInBatchMode()) {
						IReadExpandedEntitySetParameter parameter = new ReadExpandedEntitySetParameter(uriInfo,
								contentType, getContext());
						ODataResponse odataResponse = addRequestAndExit(Method.READ_EXPANDED_ENTITY_SET, parameter);
						setSapStatisticsForBatchRequest(context, sapStatMap, odataResponse);
						return odataResponse;
					} else {
						this.getContext().setParameter("Content-Type", contentType);
						dataProviderResponse = this.dataProvider.readExpandedEntitySet(uriInfo, this.getContext());
					}
				}
			} else {
				if (this.getContext().isInBatchMode()) {
					IExecuteFunctionImportParameter parameter = new ExecuteFunctionImportParameter(
							(GetFunctionImportUriInfo) uriInfo, contentType, getContext());
					ODataResponse odataResponse = addRequestAndExit(Method.EXECUTE_FUNCTION_IMPORT, parameter);
					setStatistics(context, odataResponse);
					return odataResponse;
				}
				this.getContext().setParameter("Content-Type", contentType);
				dataProviderResponse = this.dataProvider.executeFunctionImport((GetFunctionImportUriInfo) uriInfo,
						this.getContext());
			}
			checkDataProviderResponseException(dataProviderResponse);
			// A provider may build the complete response itself; then no feed is written here.
			if (dataProviderResponse.getOdataResponse() != null) {
				return setStatistics(context, dataProviderResponse.getOdataResponse());
			}
			return getEntitySetResponse(uriInfo, contentType, dataProviderResponse);
		} catch (EntityProviderException e) {

			// Serialization failures get a new IGWException with a random transaction id and the
			// service's name, namespace and version, so the error can be traced to this request
			// and service.
			IGWException IGWe = new IGWException(e);
			IGWe.setTransactionID(UUID.randomUUID().toString());
			IGWe.setServiceName(this.service.getServiceName());
			IGWe.setServiceNamespace(this.service.getNamespace());
			IGWe.setServiceVersion(Integer.toString(this.service.getVersion()));
			IGWe.setStackTrace(e.getStackTrace());

			// An EdmSimpleTypeException cause means a value could not be converted to or from its
			// EDM type, which is reported as 400 instead of the exception's default status.
			if ((null != e.getCause()) && (null != e.getCause().getMessage())
					&& (e.getCause() instanceof EdmSimpleTypeException)) {
				IGWe.setHttpStatusCode(HttpStatusCodes.BAD_REQUEST);
			}

			throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
					IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
					IGWe);
		} catch (ODataException e) {
			IGWException IGWe = null;
			if (null != e.getCause() && e.getCause() instanceof IGWException) {
				IGWe = (IGWException) e.getCause();
			} else if (null != e.getCause() && e.getCause() instanceof BaseException) {
				ODataApplicationException exp = (ODataApplicationException) e.getCause();
				throw new ODataApplicationException(e.getMessage() + e.getCause().getMessage(), Locale.getDefault(),
						exp.getHttpStatus(), null, exp);
			}
			checkMetadataOutdatedException(e);
			if (null != IGWe) {
				throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
						IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
						IGWe);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Writes a feed of the provider's entities using write properties that carry inline count,
	 * expand and tombstone callbacks and any next link, then sets status 200, content type and
	 * headers.
	 */
	private ODataResponse getEntitySetResponse(GetEntitySetUriInfo uriInfo, String contentType,
			IDataProviderResponse dataProviderResponse)
			throws ODataException, EntityProviderException {
		Map<String, Object> sapStatMap = null;
		EntityProviderWriteProperties writeProperties = getEntityProviderWriteProperties((UriInfo) uriInfo,
				dataProviderResponse);
		ODataResponse response = (EntityProvider.writeFeed(contentType, uriInfo.getTargetEntitySet(),
				dataProviderResponse.getResultEntities(), writeProperties));
		ODataResponse.ODataResponseBuilder responseBuilder = ODataResponse.fromResponse(response);
		responseBuilder.status(HttpStatusCodes.OK);
		responseBuilder.contentHeader(contentType);
		setSapStatistics(getContext(), sapStatMap, response);
		setHeaders(responseBuilder, dataProviderResponse, contentType);
		setCacheControlHeader(responseBuilder, dataProviderResponse);
		return responseBuilder.build();
	}

	/**
	 * Counts an entity set. In batch mode the request is queued without statistics headers;
	 * otherwise the provider's count is written as text.
	 */
	@Override
	public ODataResponse countEntitySet(GetEntitySetCountUriInfo uriInfo, String contentType) throws ODataException {
		if (gwlog.isDebug()) {
			gwlog.debug("countEntitySet(): " + TraceUtil.getEntitySetLog(uriInfo.getStartEntitySet()) + ", content type = "
					+ (contentType == null ? "<null>" : contentType));
		}

		try {
			if (this.getContext().isInBatchMode()) {
				ICountEntitySetParameter parameter = new CountEntitySetParameter(uriInfo, contentType, getContext());
				return addRequestAndExit(Method.COUNT_ENTITY_SET, parameter);
			} else {
				this.getContext().setParameter("Content-Type", contentType);
				IDataProviderResponse dataProviderResponse = this.dataProvider.countEntitySet(uriInfo,
						this.getContext());
				checkDataProviderResponseException(dataProviderResponse);
				return getCountEntitySetResponse(contentType, dataProviderResponse);
			}
		} catch (ODataException e) {
			IGWException IGWe = null;
			if (null != e.getCause() && e.getCause() instanceof IGWException) {
				IGWe = (IGWException) e.getCause();
			}
			if (null != IGWe) {
				throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
						IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
						IGWe);
			} else {
				throw e;
			}
		}
	}

	/**
	 * The provider's count string is trimmed before writing, so " 42 " becomes "42"; a null count
	 * would fail here.
	 */
	private ODataResponse getCountEntitySetResponse(String contentType, IDataProviderResponse dataProviderResponse)
			throws EntityProviderException, ODataException {
		Map<String, Object> sapStatMap = null;
		ODataResponse.ODataResponseBuilder responseBuilder = ODataResponse
				.fromResponse(EntityProvider.writeText(dataProviderResponse.getCount().trim()));
		responseBuilder.status(HttpStatusCodes.OK);
		responseBuilder.contentHeader(contentType);
		setSapStatistics(getContext(), sapStatMap, null);
		setHeaders(responseBuilder, dataProviderResponse, contentType);
		setCacheControlHeader(responseBuilder, dataProviderResponse);
		return responseBuilder.build();
	}

	/**
	 * Handles POST for three cases: a media entity (stream type plus Slug header), a function
	 * import invoked by POST, and an ordinary entry. Each is queued in batch mode or sent to the
	 * provider, and created entries update the ETag map when the response has an ETag.
	 */
	@Override
	public ODataResponse createEntity(PostUriInfo uriInfo, InputStream content, String requestContentType,
			String contentType) throws ODataException {
		if (gwlog.isDebug()) {
			gwlog.debug("createEntity: " + TraceUtil.getEntitySetLog(uriInfo.getStartEntitySet())
					+ ", request content type = " + (requestContentType == null ? "<null>" : requestContentType)
					+ ", content type = " + (contentType == null ? "<null>" : contentType));
		}
		try {
			ODataContext context = getContext();
			EdmEntitySet entitySet = uriInfo.getTargetEntitySet();
			IDataProviderResponse dataProviderResponse = null;
			Map<String, Object> sapStatMap = null;
			// A media create needs both a stream-typed entity and a Slug header; a stream type
			// without Slug is treated as an ordinary entry and its body parsed below.
			if (entitySet.getEntityType().hasStream() && getContext().getRequestHeader(HTTP_HEADER_SLUG) != null) {
				String slugValue = getContext().getRequestHeader(HTTP_HEADER_SLUG);
				byte[] bufferedBytes = null;
				try {
					bufferedBytes = IOUtils.toByteArray(content);
				} catch (IOException e) {
					throw new ODataException(e);
				}

				InputStream scanInputStream = new ByteArrayInputStream(bufferedBytes);
				this.virusScanUtil.scanStream(scanInputStream);
				content = new ByteArrayInputStream(bufferedBytes);

				if (this.getContext().isInBatchMode()) {
					ICreateEntityMediaParameter parameter = new CreateEntityMediaParameter(uriInfo, content,
							requestContentType, contentType, slugValue, getContext());
					ODataResponse odataResponse = addRequestAndExit(Method.CREATE_ENTITY_MEDIA, parameter);
					setSapStatisticsForBatchRequest(getContext(), sapStatMap, odataResponse);
					return odataResponse;
				} else {
					this.getContext().setParameter("Content-Type", contentType);
					dataProviderResponse = this.dataProvider.createEntityMedia(uriInfo, content, requestContentType,
							slugValue, this.getContext());

					checkDataProviderResponseException(dataProviderResponse);
					return setStatistics(context, getCreateEntityMediaResponse(uriInfo, contentType,
							dataProviderResponse));
				}
			} else {
				// Uses the service root rewritten from proxy headers, so links in the created
				// entry point to the address the client used.
				EntityProviderWriteProperties.ODataEntityProviderPropertiesBuilder providerPropertiesBuilder = getBuilderAfterURLRewrite();

				ODataEntry values = null;
				if (uriInfo.getFunctionImport() != null) {
					if (this.getContext().isInBatchMode()) {
						IExecuteFunctionImportParameter parameter = new ExecuteFunctionImportParameter(
								(GetFunctionImportUriInfo) uriInfo, contentType, getContext());
						ODataResponse odataResponse = addRequestAndExit(Method.EXECUTE_FUNCTION_IMPORT, parameter);
						setStatistics(context, odataResponse);
						return odataResponse;
					} else {
						this.getContext().setParameter("Content-Type", contentType);
						dataProviderResponse = this.dataProvider
								.executeFunctionImport((GetFunctionImportUriInfo) uriInfo, this.getContext());
						EntityProviderWriteProperties writeProperties = getEntityProviderWriteProperties(
								(UriInfo) uriInfo, dataProviderResponse);
						// A function import invoked by POST is always written as a feed of the
						// target entity set, whatever its declared return type.
						ODataResponse response = (EntityProvider.writeFeed(contentType,
								uriInfo.getTargetEntitySet(), dataProviderResponse.getResultEntities(),
								writeProperties));
						ODataResponse.ODataResponseBuilder responseBuilder = ODataResponse.fromResponse(response);
						responseBuilder.status(HttpStatusCodes.OK);
						responseBuilder.contentHeader(contentType);
						setSapStatistics(context, sapStatMap, null);
						setHeaders(responseBuilder, dataProviderResponse, contentType);
						setCacheControlHeader(responseBuilder, dataProviderResponse);

						return responseBuilder.build();
					}
				} else {
					// Parses the request body with the type mappings the provider supplies; a
					// parse failure lands in the EntityProviderException handler below.
					values = EntityProvider.readEntry(requestContentType, entitySet, content,
							getODataEntityProviderReadProperties((UriInfo) uriInfo, requestContentType));

					this.virusScanUtil.scanODataEntry(values);
					if (this.getContext().isInBatchMode()) {
						// Builds the placeholder Location from the key properties, for example
						// entity set Orders with an Int32 key OrderId gives Orders(OrderId=1).
						List<EdmProperty> keyPropertyList = entitySet.getEntityType().getKeyProperties();
						String dummyKeyPredicateValue = getDummyKeyPredicateValue(keyPropertyList);
						this.mockedLocationHeader = entitySet.getName() + "(" + dummyKeyPredicateValue + ")";

						ICreateEntityParameter parameter = new CreateEntityParameter(uriInfo, values,
								requestContentType, contentType, providerPropertiesBuilder, getContext());
						ODataResponse odataResponse = addRequestAndExit(Method.CREATE_ENTITY, parameter);
						setStatistics(context, odataResponse);
						// The placeholder response has only a Location header, so the ETag map is
						// changed here only if the statistics step added an ETag header.
						this.updateEtagMapOnPost(uriInfo, odataResponse, values);
						return odataResponse;
					} else {
						this.getContext().setParameter("Content-Type", contentType);
						dataProviderResponse = this.dataProvider.createEntity(uriInfo, values, requestContentType,
								providerPropertiesBuilder, this.getContext());
						checkDataProviderResponseException(dataProviderResponse);
						if (dataProviderResponse.getOdataResponse() != null) {
							ODataResponse odataResponse = setStatistics(context, dataProviderResponse.getOdataResponse());
							this.updateEtagMapOnPost(uriInfo, odataResponse, values);
							return odataResponse;
						}
						ODataResponse odataResponse = getCreateEntityResponse(uriInfo, values, contentType,
								providerPropertiesBuilder, dataProviderResponse, context);
						setStatistics(context, odataResponse);
						this.updateEtagMapOnPost(uriInfo, odataResponse, values);
						return odataResponse;
					}
				}
			}
		} catch (EntityProviderException e) {

			IGWException IGWe = new IGWException(e);
			IGWe.setTransactionID(UUID.randomUUID().toString());
			IGWe.setServiceName(this.service.getServiceName());
			IGWe.setServiceNamespace(this.service.getNamespace());
			IGWe.setServiceVersion(Integer.toString(this.service.getVersion()));
			IGWe.setStackTrace(e.getStackTrace());

			if ((null != e.getCause()) && (null != e.getCause().getMessage())
					&& (e.getCause() instanceof EdmSimpleTypeException)) {
				IGWe.setHttpStatusCode(HttpStatusCodes.BAD_REQUEST);
			}

			// A malformed JSON body is reported as 400, like a type conversion failure.
			if (e.getCause() instanceof MalformedJsonException) {
				IGWe.setHttpStatusCode(HttpStatusCodes.BAD_REQUEST);
			}

			throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
					IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
					IGWe);
		} catch (ODataException e) {
			IGWException IGWe = null;
			if (null != e.getCause() && e.getCause() instanceof IGWException) {
				IGWe = (IGWException) e.getCause();
			}
			checkMetadataOutdatedException(e);
			if (null != IGWe) {
				throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
						IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
						IGWe);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Records the ETag of a created entry in the EtagUtils map so later conditional updates and
	 * deletes can compare against it. The key part is the created entry's key property values in
	 * key order, joined by "_", with names matched case-insensitively; keys A=5 and B=x give
	 * "5_x". Nothing is stored when the version map is empty or the response has no ETag header.
	 */
	protected void updateEtagMapOnPost(PostUriInfo uriInfo, ODataResponse odataResponse, ODataEntry values)
			throws ODataException {
		if (null != this.bepVersion && this.bepVersion.size() > 0 && odataResponse.containsHeader(ETAG)) {
			String value = "";
			List<EdmProperty> keyProperties = uriInfo.getTargetEntitySet().getEntityType().getKeyProperties();
			Map<String, Object> valueMap = values.getProperties();
			if (null != valueMap) {
				int j = 0;
				for (EdmProperty edmkeyProp : keyProperties) {
					j++;
					Set<String> keys = valueMap.keySet();
					Iterator<String> itr = keys.iterator();
					while (itr.hasNext()) {
						String keyName = itr.next();
						if (edmkeyProp.getName().equalsIgnoreCase(keyName)) {
							value = value + valueMap.get(keyName).toString();
							// The separator follows the j-th key whenever more keys follow, so a
							// key absent from the entry adds nothing while its neighbour's
							// separator stays; keys A, B with only A present give "5_".
							if (j < keyProperties.size()) {
								value = value + "_";
							}
							break;
						}
					}
				}
			}
			// This key matches the one built from a URI only when each value's toString equals the
			// literal of the URI key predicate.
			String etagKey = getEtagKey((UriInfo) uriInfo, value);
			String etagValue = odataResponse.getHeader(ETAG);
			EtagUtils.setEtagMap(etagKey, etagValue);
		}

	}

	/**
	 * Writes the created entry with status 201. For a deep insert whose nested data the provider
	 * returned, the response is written in expanded form using the request's expand tree and
	 * expand callbacks.
	 */
	private ODataResponse getCreateEntityResponse(PostUriInfo uriInfo, ODataEntry values, String contentType,
			EntityProviderWriteProperties.ODataEntityProviderPropertiesBuilder providerPropertiesBuilder,
			IDataProviderResponse dataProviderResponse, ODataContext context)
			throws EntityProviderException, ODataException {
		if (values.containsInlineEntry() && hasInlinedData(values.getExpandSelectTree(), dataProviderResponse)) {
			// If the POST contains a (deep) insert then the response should
			// contain the new entity in expanded form.
			providerPropertiesBuilder.expandSelectTree(values.getExpandSelectTree());

			providerPropertiesBuilder.callbacks(ExpandWriteCallback.getCallbacks(
					context.getPathInfo().getServiceRoot(),
					values.getExpandSelectTree(), dataProviderResponse.getInlineInfo(), false));
		}

		initializeConfiguration();
		if (!isValidation)
			providerPropertiesBuilder.validatingFacets(false);

		// Serialization is driven by the properties present in the result data.
		providerPropertiesBuilder.isDataBasedPropertySerialization(true);

		ODataResponse.ODataResponseBuilder responseBuilder = ODataResponse
				.fromResponse(EntityProvider.writeEntry(contentType, uriInfo.getTargetEntitySet(),
						dataProviderResponse.getResultEntity(), providerPropertiesBuilder.build()));
		responseBuilder.status(HttpStatusCodes.CREATED);
		responseBuilder.contentHeader(contentType);
		Map<String, Object> sapStatMap = null;
		setSapStatistics(context, sapStatMap, null);
		setHeaders(responseBuilder, dataProviderResponse, contentType);

		return responseBuilder.build();
	}

	/**
	 * Writes the created media entry with status 201 using the plain service root, without proxy
	 * rewriting, expand or statistics headers.
	 */
	private ODataResponse getCreateEntityMediaResponse(PostUriInfo uriInfo, String contentType,
			IDataProviderResponse dataProviderResponse) throws EntityProviderException, ODataException {
		EntityProviderWriteProperties.ODataEntityProviderPropertiesBuilder providerPropertiesBuilder = EntityProviderWriteProperties
				.serviceRoot(getContext().getPathInfo().getServiceRoot());
		initializeConfiguration();
		if (!isValidation)
			providerPropertiesBuilder.validatingFacets(false);

		ODataResponse.ODataResponseBuilder responseBuilder = ODataResponse
				.fromResponse(EntityProvider.writeEntry(contentType, uriInfo.getTargetEntitySet(),
						dataProviderResponse.getResultEntity(), providerPropertiesBuilder.build()));
		responseBuilder.status(HttpStatusCodes.CREATED);
		setHeaders(responseBuilder, dataProviderResponse, contentType);
		return responseBuilder.build();
	}

	/**
	 * Reads one entity, choosing readEntity or readExpandedEntity by whether $expand is empty, or
	 * running the function import the URI resolved to; getEntityResponse then handles ETag storage
	 * and conditional headers.
	 */
	@Override
	public ODataResponse readEntity(GetEntityUriInfo uriInfo, String contentType) throws ODataException {
		if (gwlog.isDebug()) {
			gwlog.debug("readEntity: " + TraceUtil.getEntitySetLog(uriInfo.getStartEntitySet()) + ", content type = "
					+ (contentType == null ? "<null>" : contentType));
		}

		try {
			ODataContext context = getContext();
			Map<String, Object> sapStatMap = null;
			IDataProviderResponse dataProviderResponse;
			if (uriInfo.getFunctionImport() == null) {
				if (uriInfo.getExpand().isEmpty()) {
					if (this.getContext().isInBatchMode()) {
						IReadEntityParameter parameter = new ReadEntityParameter(uriInfo, contentType, getContext());
						ODataResponse odataResponse = addRequestAndExit(Method.READ_ENTITY, parameter);
						setStatistics(context, odataResponse);
						return odataResponse;
					} else {
						this.getContext().setParameter("Content-Type", contentType);

						dataProviderResponse = this.dataProvider.readEntity(uriInfo, this.getContext());
					}
				} else {
					if (this.getContext().isInBatchMode()) {
						IReadExpandedEntityParameter parameter = new ReadExpandedEntityParameter(uriInfo, contentType,
								getContext());
						ODataResponse odataResponse = addRequestAndExit(Method.READ_EXPANDED_ENTITY, parameter);
						setSapStatisticsForBatchRequest(getContext(), sapStatMap, odataResponse);
						return odataResponse;
					} else {
						this.getContext().setParameter("Content-Type", contentType);
						dataProviderResponse = this.dataProvider.readExpandedEntity(uriInfo, this.getContext());
					}
				}
			} else {
				if (this.getContext().isInBatchMode()) {
					IExecuteFunctionImportParameter parameter = new ExecuteFunctionImportParameter(
							(GetFunctionImportUriInfo) uriInfo, contentType, getContext());
					ODataResponse odataResponse = addRequestAndExit(Method.EXECUTE_FUNCTION_IMPORT, parameter);
					setStatistics(context, odataResponse);
					return odataResponse;
				} else {
					this.getContext().setParameter("Content-Type", contentType);
					dataProviderResponse = this.dataProvider.executeFunctionImport((GetFunctionImportUriInfo) uriInfo,
							this.getContext());
				}
			}
			checkDataProviderResponseException(dataProviderResponse);
			if (dataProviderResponse.getOdataResponse() != null) {
				return setStatistics(context, dataProviderResponse.getOdataResponse());
			}

			return getEntityResponse(uriInfo, contentType, dataProviderResponse);

		} catch (EntityProviderException e) {

			IGWException IGWe = new IGWException(e);
			IGWe.setTransactionID(UUID.randomUUID().toString());
			IGWe.setServiceName(this.service.getServiceName());
			IGWe.setServiceNamespace(this.service.getNamespace());
			IGWe.setServiceVersion(Integer.toString(this.service.getVersion()));
			IGWe.setStackTrace(e.getStackTrace());

			if ((null != e.getCause()) && (null != e.getCause().getMessage())
					&& (e.getCause() instanceof EdmSimpleTypeException)) {
				IGWe.setHttpStatusCode(HttpStatusCodes.BAD_REQUEST);
			}

			throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
					IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
					IGWe);
		}

		catch (ODataException e) {
			IGWException IGWe = null;
			if (null != e.getCause() && e.getCause() instanceof IGWException) {
				IGWe = (IGWException) e.getCause();
			}
			checkMetadataOutdatedException(e);
			if (null != IGWe) {
				throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
						IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
						IGWe);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Writes the entry and remembers its ETag. For back ends below 9 and 740 the ETag is also
	 * stored in the map under the URI key. Without any conditional header the status is 200;
	 * otherwise updateEtagResponse decides between 200, 304 and 412.
	 */
	private ODataResponse getEntityResponse(GetEntityUriInfo uriInfo, String contentType,
			IDataProviderResponse dataProviderResponse) throws EntityProviderException, ODataException {
		Map<String, Object> sapStatMap = null;
		EntityProviderWriteProperties entityProviderWriteProperties = getEntityProviderWriteProperties(
				(UriInfo) uriInfo, dataProviderResponse);
		ODataResponse writeEntry = EntityProvider.writeEntry(contentType, uriInfo.getTargetEntitySet(),
				dataProviderResponse.getResultEntity(), entityProviderWriteProperties);
		this.etagHeader = writeEntry.getHeader(ETAG);

		ODataResponse.ODataResponseBuilder responseBuilder = ODataResponse.fromResponse(writeEntry);
		// Example: version entries "8" and "731" qualify, while "9" and "731" do not. When the map
		// is not empty both entries must be numeric strings, or Integer.parseInt throws.
		if (null != this.bepVersion && this.bepVersion.size() > 0
				&& Integer.parseInt(this.bepVersion.get(BEP_SP_VERSION)) < 9
				&& Integer.parseInt(this.bepVersion.get(BEP_NW_VERSION)) < 740 && null != this.etagHeader) {
			String etagKey = getEtagKey((UriInfo) uriInfo, null);
			Object etagValue = writeEntry.getETag();
			EtagUtils.setEtagMap(etagKey, etagValue);
		}

		// The batch fields are checked first, so a batched read uses its part's headers even when
		// the outer request has none.
		if (this.batchIfMatch == null && this.batchIfNonMatch == null) {
			if (getContext().getRequestHeader(IF_MATCH) == null
					&& getContext().getRequestHeader(IF_NONE_MATCH) == null) {
				responseBuilder.status(HttpStatusCodes.OK);
			} else {
				responseBuilder = updateEtagResponse(getContext(), responseBuilder, writeEntry.getETag(), contentType);
			}
		} else {
			responseBuilder = updateEtagResponse(getContext(), responseBuilder, writeEntry.getETag(), contentType);
		}
		responseBuilder.contentHeader(contentType);
		setSapStatistics(getContext(), sapStatMap, null);
		setHeaders(responseBuilder, dataProviderResponse, contentType);
		// updateEtagResponse clears etagHeader on precondition failure, so a 412 response gets no
		// ETag header here.
		if (this.etagHeader != null) {
			responseBuilder.header(ETAG, this.etagHeader);
			this.etagHeader = null;
		}
		setCacheControlHeader(responseBuilder, dataProviderResponse);
		return responseBuilder.build();
	}

	/**
	 * Returns the mapped name of the first simple property whose concurrency mode is Fixed, in the
	 * entity type's property order; "" when there is none, and null when that property has no
	 * mapping.
	 */
	private String getEtagPropertyName(UriInfo uriInfo) throws EdmException {
		String etagPropName = "";
		EdmEntityType originEntityType = uriInfo.getTargetEntitySet().getEntityType();
		List<String> propertyNames = originEntityType.getPropertyNames();
		for (String name : propertyNames) {
			EdmTyped edmTyped = originEntityType.getProperty(name);
			EdmTypeKind typeKind = edmTyped.getType().getKind();

			if (!EdmTypeKind.SIMPLE.equals(typeKind)) {
				continue;
			}

			EdmProperty edmProperty = (EdmProperty) edmTyped;
			EdmFacets facet = edmProperty.getFacets();
			if (null != facet && null != facet.getConcurrencyMode()
					&& facet.getConcurrencyMode() == EdmConcurrencyMode.Fixed) {
				etagPropName = getTechnicalName(edmTyped);
				break;
			}
		}
		return etagPropName;
	}

	/**
	 * The argument must be an EdmMappable. A null result ends up as the text "null" when
	 * concatenated into an ETag key.
	 */
	private String getTechnicalName(Object edmMappable) throws EdmException {
		EdmMappable propertyMapping = (EdmMappable) edmMappable;
		if (null == propertyMapping.getMapping()) {
			log.error("Get Mapping failed");
			return null;
		}
		return propertyMapping.getMapping().getInternalName();
	}

	/**
	 * Applies If-Match and If-None-Match to a read. A failed If-Match returns a new builder
	 * holding a 412 error document, discarding the given one. A matching If-None-Match sets 304,
	 * the second check also removing the entity, and if neither changed the status it is 200.
	 */
	private ODataResponse.ODataResponseBuilder updateEtagResponse(ODataContext context,
			ODataResponse.ODataResponseBuilder responseBuilder, String etag, String contentType) throws ODataException {
		ConditionCreator conditionCreator = new ConditionCreator();
		Boolean statusUpdated = false;
		// && binds tighter than ||, so this reads (outer If-Match present and not a batch read) or
		// a batch If-Match is set.
		if (getContext().getRequestHeader(IF_MATCH) != null && !isBatchRequest || batchIfMatch != null) {
			// Gets the values provided in If-Match in The Request
			String etag_header = getContext().getRequestHeader(IF_MATCH);
			if (batchIfMatch != null || isBatchRequest)
				etag_header = batchIfMatch;
			// Gets the values returned from Data Provider
			String etag_response = etag;
			// Sets One by One values into Condition Object
			conditionCreator.setHeader_if_match(etag_header);
			// The creator is loaded twice, the list being taken after each load, to get one list
			// for the client's values and one for the entity's ETag.
			List<ConditionValue> etagHeaderList = conditionCreator.getIfMatchConditions();
			conditionCreator.setHeader_if_match(etag_response);
			List<ConditionValue> etagResponseList = conditionCreator.getIfMatchConditions();
			// compare for entries
			if (!conditionCreator.compare(etagHeaderList, etagResponseList)) {
				responseBuilder.status(HttpStatusCodes.PRECONDITION_FAILED);
				this.etagHeader = null;

				GatewayLogMessage msg = GatewayLogMessage.PreconditionFailed;
				statusUpdated = true;
				ODataApplicationException exp = new ODataApplicationException(msg.getMessageText(), Locale.getDefault(),
						HttpStatusCodes.PRECONDITION_FAILED);
				ODataResponse response = createErrorResponse(exp, contentType, context);
				// On this early return only batchIfMatch is reset; batchIfNonMatch and
				// isBatchRequest keep their values until a later call reaches the end of this
				// method.
				this.batchIfMatch = null;
				return ODataResponse.fromResponse(response);
			} else {
				if ((getContext().getRequestHeader(IF_NONE_MATCH) != null && !isBatchRequest)
						|| batchIfNonMatch != null) {
					String etag_none_header = getContext().getRequestHeader(IF_NONE_MATCH);
					if (batchIfNonMatch != null || isBatchRequest)
						etag_none_header = batchIfNonMatch;
					conditionCreator.setHeader_if_none_match(etag_none_header);
					List<ConditionValue> etagNoneHeaderList = conditionCreator.getIfNoneMatchConditions();
					conditionCreator.setHeader_if_none_match(etag_response);
					List<ConditionValue> etagNoneResponseList = conditionCreator.getIfNoneMatchConditions();
					if (conditionCreator.compare(etagNoneHeaderList, etagNoneResponseList)) {
						responseBuilder.status(HttpStatusCodes.NOT_MODIFIED);
						statusUpdated = true;
					}
				}
			}
		}

		// Runs even after the If-Match block, so a request carrying both headers can reach 304
		// from either place.
		if ((getContext().getRequestHeader(IF_NONE_MATCH) != null && !isBatchRequest) || batchIfNonMatch != null) {
			// Gets the values provided in If-None-Match in The Request
			String etag_header = getContext().getRequestHeader(IF_NONE_MATCH);
			if (batchIfNonMatch != null || isBatchRequest)
				etag_header = batchIfNonMatch;

			// Gets the values returned from Data Provider
			String etag_response = etag;
			// Sets One by One values into Condition Object
			conditionCreator.setHeader_if_none_match(etag_header);
			List<ConditionValue> etagHeaderList = conditionCreator.getIfNoneMatchConditions();
			conditionCreator.setHeader_if_none_match(etag_response);
			List<ConditionValue> etagResponseList = conditionCreator.getIfNoneMatchConditions();
			if (conditionCreator.compare(etagHeaderList, etagResponseList)) {
				responseBuilder.status(HttpStatusCodes.NOT_MODIFIED);
				responseBuilder.entity(null);
				statusUpdated = true;
			}
		}
		if (!statusUpdated) {
			responseBuilder.status(HttpStatusCodes.OK);
		}
		// Resets the batch values so the next read does not reuse this part's conditions.
		this.batchIfMatch = null;
		this.batchIfNonMatch = null;
		isBatchRequest = false;
		return responseBuilder;

	}

	/**
	 * Updates an entity. For back ends below 9 and 740 with a conditional header, the stored ETag
	 * is compared first: success lets the update run and failure returns the stored 412. Without
	 * those conditions the update runs as usual and a new ETag is computed and stored.
	 */
	@Override
	public ODataResponse updateEntity(PutMergePatchUriInfo uriInfo, InputStream content, String requestContentType,
			boolean merge, String contentType) throws ODataException {
		if (gwlog.isDebug()) {
			gwlog.debug("updateEntity: " + TraceUtil.getEntitySetLog(uriInfo.getStartEntitySet()) + ", content type = "
					+ (contentType == null ? "<null>" : contentType) + "backendVersion = "
					+ this.bepVersion.get(BEP_SP_VERSION));
		}

		try {
			ODataContext context = getContext();
			if (this.bepVersion == null)
				this.bepVersion = getBepVersion();
			context.setParameter(BEP_SP_VERSION, this.bepVersion.get(BEP_SP_VERSION));
			context.setParameter(BEP_NW_VERSION, this.bepVersion.get(BEP_NW_VERSION));
			String etagKey = null;
			boolean statusUpdated = false;
			// Only when the back end is old and a conditional header is present is the ETag map
			// consulted; statusUpdated then says whether the preconditions held.
			if (checkEtagBepVersion()) {
				etagKey = getEtagKey((UriInfo) uriInfo, null);
				statusUpdated = compareEtagValues(EtagUtils.getEtagMap().get(etagKey), statusUpdated, contentType);
			}
			EdmEntitySet entitySet = uriInfo.getTargetEntitySet();
			ODataEntry values = EntityProvider.readEntry(requestContentType, entitySet, content,
					getODataEntityProviderReadProperties((UriInfo) uriInfo, requestContentType));
			this.virusScanUtil.scanODataEntry(values);
			if (this.getContext().isInBatchMode()) {
				// The ETag comes from the request body's metadata and is held in etagHeader until
				// the next response that writes it.
				this.etagHeader = values.getMetadata().getEtag();
				IUpdateEntityParameter parameter = new UpdateEntityParameter(uriInfo, values, requestContentType,
						contentType, merge, getContext());

				ODataResponse odataResponse = null;
				// The success and fallback branches queue the same request; only the failure
				// branch differs, answering with the stored 412 instead.
				if (checkEtagSuccessCondition(statusUpdated)) {
					odataResponse = addRequestAndExit(Method.UPDATE_ENTITY, parameter);
				} else if (checkEtagFailedCondition(statusUpdated)) {
					odataResponse = getEtagResponse();
				} else {
					odataResponse = addRequestAndExit(Method.UPDATE_ENTITY, parameter);
				}
				setStatisticsForBatch(context, odataResponse);
				return odataResponse;
			} else {
				this.getContext().setParameter("Content-Type", contentType);
				context.setParameter(BEP_SP_VERSION, this.bepVersion.get(BEP_SP_VERSION));
				context.setParameter(BEP_NW_VERSION, this.bepVersion.get(BEP_NW_VERSION));
				IDataProviderResponse dataProviderResponse = null;
				if (checkEtagSuccessCondition(statusUpdated)) {
					dataProviderResponse = this.dataProvider.updateEntity(uriInfo, values, requestContentType, merge,
							this.getContext());
				} else if (checkEtagFailedCondition(statusUpdated)) {
					return setStatistics(context, getEtagResponse());
				} else {
					dataProviderResponse = this.dataProvider.updateEntity(uriInfo, values, requestContentType, merge,
							this.getContext());
				}
				checkDataProviderResponseException(dataProviderResponse);
				if (dataProviderResponse.getOdataResponse() != null) {
					return setStatistics(context, dataProviderResponse.getOdataResponse());
				}
				// Serializes the updated entity once more only to learn its new ETag, which is
				// stored for the response and in the map.
				updateEtagResponseHeader(uriInfo, dataProviderResponse, contentType);
				ODataResponse odataResponse = getEntityResponse(contentType, dataProviderResponse);
				setStatistics(context, odataResponse);
				return odataResponse;
			}
		} catch (EntityProviderException e) {

			IGWException IGWe = new IGWException(e);
			IGWe.setTransactionID(UUID.randomUUID().toString());
			IGWe.setServiceName(this.service.getServiceName());
			IGWe.setServiceNamespace(this.service.getNamespace());
			IGWe.setServiceVersion(Integer.toString(this.service.getVersion()));
			IGWe.setStackTrace(e.getStackTrace());

			if ((null != e.getCause()) && (null != e.getCause().getMessage())
					&& (e.getCause() instanceof EdmSimpleTypeException)) {
				IGWe.setHttpStatusCode(HttpStatusCodes.BAD_REQUEST);
			}

			if (e.getCause() instanceof MalformedJsonException) {
				IGWe.setHttpStatusCode(HttpStatusCodes.BAD_REQUEST);
			}

			throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
					IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
					IGWe);
		} catch (ODataException e) {
			IGWException IGWe = null;
			if (null != e.getCause() && e.getCause() instanceof IGWException) {
				IGWe = (IGWException) e.getCause();
			}

			checkMetadataOutdatedException(e);
			if (null != IGWe) {
				throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
						IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
						IGWe);
			} else {
				throw e;
			}
		}

	}

	/**
	 * True only for a back end below 9 and 740 when the request has If-Match or If-None-Match;
	 * these are the requests checked against the ETag map.
	 */
	private boolean checkEtagBepVersion() {
		return (null != this.bepVersion && this.bepVersion.size() > 0
				&& Integer.parseInt(this.bepVersion.get(BEP_SP_VERSION)) < 9
				&& Integer.parseInt(this.bepVersion.get(BEP_NW_VERSION)) < 740) && (null != getContext().getRequestHeader(IF_MATCH)
				|| null != getContext().getRequestHeader(IF_NONE_MATCH));
	}

	/**
	 * Adds the timing statistics headers and, when the context carries the scc statistics map, its
	 * headers too; the returned response must be used because either step may return a new object.
	 */
	private ODataResponse setStatistics(ODataContext context, ODataResponse odataResponse) {
		Map<String, Object> sapStatMap = null;
		Map<String, Object> sapStatSccMap = null;

		odataResponse = setSapStatistics(context, sapStatMap, odataResponse);

		if (sapstatProvider.objectNotNull(context.getParameter("sap-statistics-scc"))) {
			sapStatSccMap = (Map<String, Object>) context.getParameter("sap-statistics-scc");
			odataResponse = sapstatProvider.setSapStatisticsSccResponseHeader(context, sapStatSccMap, odataResponse);
		}
		return odataResponse;
	}

	/**
	 * Same as setStatistics but reads the statistics maps from the batch parent context, which
	 * must exist.
	 */
	private void setStatisticsForBatch(ODataContext context, ODataResponse odataResponse) {
		Map<String, Object> sapStatMap = null;
		Map<String, Object> sapStatSccMap = null;

		setSapStatisticsForBatchRequest(context, sapStatMap, odataResponse);
		if (sapstatProvider.objectNotNull(
				context.getBatchParentContext().getParameter("sap-statistics-scc"))) {
			sapStatSccMap = (Map<String, Object>) context.getBatchParentContext()
					.getParameter("sap-statistics-scc");
			sapstatProvider.setSapStatisticsSccResponseHeader(context, sapStatSccMap, odataResponse);
		}
	}

	/**
	 * Variant for a builder: updates the timing map, adds the statistics headers named by the
	 * context parameters, and builds the response.
	 */
	public ODataResponse setStatistics(ODataContext context, ODataResponse.ODataResponseBuilder responseBuilder) {
		Map<String, Object> sapStatMap = null;

		setSapStatistics(context, sapStatMap, null);
		if (sapstatProvider.showSapStatisticsHeader(getContext())) {

			if (sapstatProvider.objectNotNull(getContext().getParameter("sap-statistics-hciodp"))) {
				responseBuilder.header("sap-statistics-hciodp",
						sapstatProvider.getSapStatisticsHeaderResponseValue(context));
				responseBuilder.header("sap-statistics-scc",
						getSapStatisticsSccHeader(context));
			} else if (sapstatProvider.objectNotNull(getContext().getParameter("sap-statistics"))) {
				responseBuilder.header("sap-statistics-java",
						sapstatProvider.getSapStatisticsHeaderResponseValueForXsa(context));
			}
		}
		return responseBuilder.build();
	}

	/**
	 * Deletes an entity with the same ETag pre-check as updateEntity; after a successful check the
	 * stored ETag is removed. The version map is read without a null check here.
	 */
	@Override
	public ODataResponse deleteEntity(DeleteUriInfo uriInfo, String contentType) throws ODataException {
		if (gwlog.isDebug()) {
			gwlog.debug("deleteEntity: " + TraceUtil.getEntitySetLog(uriInfo.getStartEntitySet()) + ", content type = "
					+ (contentType == null ? "<null>" : contentType) + "backend version = "
					+ this.bepVersion.get(BEP_SP_VERSION));
		}
		try {
			ODataContext context = getContext();
			context.setParameter(BEP_SP_VERSION, this.bepVersion.get(BEP_SP_VERSION));
			context.setParameter(BEP_NW_VERSION, this.bepVersion.get(BEP_NW_VERSION));
			boolean statusUpdated = false;
			String etagKey = null;
			if (checkEtagBepVersion()) {
				etagKey = getEtagKey((UriInfo) uriInfo, null);
				statusUpdated = compareEtagValues(EtagUtils.getEtagMap().get(etagKey), statusUpdated, contentType);
			}
			if (this.getContext().isInBatchMode()) {
				IDeleteEntityParameter parameter = new DeleteEntityParameter(uriInfo, contentType, getContext());

				ODataResponse odataResponse = null;
				if (checkEtagSuccessCondition(statusUpdated)) {
					odataResponse = addRequestAndExit(Method.DELETE_ENTITY, parameter);
					// The stored ETag is removed as soon as the delete is queued, before the batch
					// actually runs.
					EtagUtils.getEtagMap().remove(etagKey);
				} else if (checkEtagFailedCondition(statusUpdated)) {
					odataResponse = getEtagResponse();
				} else {
					odataResponse = addRequestAndExit(Method.DELETE_ENTITY, parameter);
				}
				setStatisticsForBatch(context, odataResponse);
				return odataResponse;
			} else {
				this.getContext().setParameter("Content-Type", contentType);
				context.setParameter(BEP_SP_VERSION, this.bepVersion.get(BEP_SP_VERSION));
				context.setParameter(BEP_NW_VERSION, this.bepVersion.get(BEP_NW_VERSION));
				IDataProviderResponse dataProviderResponse = null;
				if (checkEtagSuccessCondition(statusUpdated)) {
					dataProviderResponse = this.dataProvider.deleteEntity(uriInfo, this.getContext());
					EtagUtils.getEtagMap().remove(etagKey);
				} else if (checkEtagFailedCondition(statusUpdated)) {
					return setStatistics(context, getEtagResponse());
				} else {
					dataProviderResponse = this.dataProvider.deleteEntity(uriInfo, this.getContext());
				}
				checkDataProviderResponseException(dataProviderResponse);
				ODataResponse odataResponse = getEntityResponse(contentType, dataProviderResponse);
				setStatistics(context, odataResponse);
				return odataResponse;
			}
		} catch (ODataException e) {
			IGWException IGWe = null;
			if (null != e.getCause() && e.getCause() instanceof IGWException) {
				IGWe = (IGWException) e.getCause();
			}

			checkMetadataOutdatedException(e);
			if (null != IGWe) {
				throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
						IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
						IGWe);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Failure case: a conditional header is present, the comparison did not pass, and the back end
	 * is below 9 and 740.
	 */
	private boolean checkEtagFailedCondition(boolean statusUpdated) {
		return (null != getContext().getRequestHeader(IF_MATCH) || null != getContext().getRequestHeader(IF_NONE_MATCH))
				&& !statusUpdated && null != this.bepVersion && this.bepVersion.size() > 0
				&& Integer.parseInt(this.bepVersion.get(BEP_SP_VERSION)) < 9
				&& Integer.parseInt(this.bepVersion.get(BEP_NW_VERSION)) < 740;
	}

	/**
	 * Success case: the same conditions as checkEtagFailedCondition but with a passed comparison;
	 * when neither holds the caller runs the request without an ETag decision.
	 */
	private boolean checkEtagSuccessCondition(boolean statusUpdated) {
		return (null != getContext().getRequestHeader(IF_MATCH) || null != getContext().getRequestHeader(IF_NONE_MATCH))
				&& statusUpdated && null != this.bepVersion && this.bepVersion.size() > 0
				&& Integer.parseInt(this.bepVersion.get(BEP_SP_VERSION)) < 9
				&& Integer.parseInt(this.bepVersion.get(BEP_NW_VERSION)) < 740;
	}

	/**
	 * Builds the ETag map key as tenant_service_namespace_version_entitySet_etagProperty_keys.
	 * With propNames null the keys are the URI key literals joined by "_"; tenant t1, service Svc,
	 * namespace NS, version 1, set Orders, property CHANGED, keys 5 and x give
	 * t1_Svc_NS_1_Orders_CHANGED_5_x.
	 */
	protected String getEtagKey(UriInfo uriInfo, String propNames) throws ODataException {
		String tenantID = service.getTenantId();
		String etagPropName = getEtagPropertyName(uriInfo);
		String entitySetName = uriInfo.getTargetEntitySet().getName();
		String keyPropNames = "";
		if (propNames == null) {
			List<KeyPredicate> keyList = uriInfo.getKeyPredicates();
			int i = 0;
			for (KeyPredicate keys : keyList) {
				keyPropNames = keyPropNames + keys.getLiteral();
				i++;
				if (i < keyList.size()) {
					keyPropNames = keyPropNames + "_";
				}
			}
		} else {
			keyPropNames = propNames;
		}
		String etagKey = tenantID + "_" + service.getServiceName() + "_" + service.getNamespace() + "_"
				+ service.getVersion() + "_" + entitySetName + "_" + etagPropName + "_" + keyPropNames;

		return etagKey;
	}

	/*
	 * This Method compares etag value from Map and etag value from User and
	 * again compares value from Map against list of values from User.Depending
	 * on condition response status is updated. An ETag that the map lacks matches only "*".
	 */
	private boolean compareEtagValues(Object mapValue, boolean statusUpdated, String contentType) throws ODataException {
		String etagValue = null;
		ConditionCreator conditionCreatorMap = new ConditionCreator();
		// The stored ETag is parsed into a condition list once and compared with the client's
		// If-Match and If-None-Match lists below.
		conditionCreatorMap.setHeader_if_match(mapValue == null ? null : mapValue.toString());
		List<ConditionValue> etagList = conditionCreatorMap.getIfMatchConditions();

		ConditionCreator conditionCreator = new ConditionCreator();
		// If-Match is checked first; when it matches, an If-None-Match that also matches still
		// fails the request.
		if (null != getContext().getRequestHeader(IF_MATCH)) {
			etagValue = getContext().getRequestHeader(IF_MATCH);
			conditionCreator.setHeader_if_match(etagValue);
			List<ConditionValue> etagHeaderList = conditionCreator.getIfMatchConditions();
			if (conditionCreator.compare(etagHeaderList, etagList)) {
				if (null != getContext().getRequestHeader(IF_NONE_MATCH)) {
					etagValue = getContext().getRequestHeader(IF_NONE_MATCH);
					conditionCreator.setHeader_if_none_match(etagValue);
					List<ConditionValue> etagHeaderNonMatchList = conditionCreator.getIfNoneMatchConditions();
					// A match on If-None-Match means the entity's ETag is one the client excluded,
					// so a 412 error document is prepared and false returned.
					if (conditionCreator.compare(etagHeaderNonMatchList, etagList)) {
						statusUpdated = false;
						GatewayLogMessage msg = GatewayLogMessage.PreconditionFailed;
						ODataApplicationException exp = new ODataApplicationException(msg.getMessageText(),
								Locale.getDefault(), HttpStatusCodes.PRECONDITION_FAILED);
						ODataResponse response = createErrorResponse(exp, contentType, getContext());
						setEtagResponse(ODataResponse.fromResponse(response));
					} else {
						statusUpdated = true;
						ODataResponse.status(HttpStatusCodes.NO_CONTENT);
					}
				} else {
					statusUpdated = true;
					ODataResponse.status(HttpStatusCodes.NO_CONTENT);
				}
			} else {
				statusUpdated = false;
				GatewayLogMessage msg = GatewayLogMessage.PreconditionFailed;
				ODataApplicationException exp = new ODataApplicationException(msg.getMessageText(), Locale.getDefault(),
						HttpStatusCodes.PRECONDITION_FAILED);
				ODataResponse response = createErrorResponse(exp, contentType, getContext());
				setEtagResponse(ODataResponse.fromResponse(response));
			}
		} else if (null != getContext().getRequestHeader(IF_NONE_MATCH)) {
			etagValue = getContext().getRequestHeader(IF_NONE_MATCH);
			conditionCreator.setHeader_if_none_match(etagValue);
			List<ConditionValue> etagHeaderNonMatchList = conditionCreator.getIfNoneMatchConditions();
			if (conditionCreator.compare(etagHeaderNonMatchList, etagList)) {
				statusUpdated = false;
				GatewayLogMessage msg = GatewayLogMessage.PreconditionFailed;
				ODataApplicationException exp = new ODataApplicationException(msg.getMessageText(), Locale.getDefault(),
						HttpStatusCodes.PRECONDITION_FAILED);
				ODataResponse response = createErrorResponse(exp, contentType, getContext());
				setEtagResponse(ODataResponse.fromResponse(response));
			} else {
				statusUpdated = true;
				ODataResponse.status(HttpStatusCodes.NO_CONTENT);
			}
		}
		return statusUpdated;
	}

	/**
	 * Builds and keeps the precondition-failed response for the caller to return through
	 * getEtagResponse.
	 */
	private void setEtagResponse(ODataResponse.ODataResponseBuilder response) {
		this.etagDeleteResponse = response.build();

	}

	private ODataResponse getEtagResponse() {
		return this.etagDeleteResponse;
	}

	/**
	 * Serializes the updated entity only to read its ETag header; when present it is kept in
	 * etagHeader and stored in the map under the URI key. Any ODataException leaves etagHeader
	 * null and is not rethrown.
	 */
	private void updateEtagResponseHeader(PutMergePatchUriInfo uriInfo, IDataProviderResponse dataProviderResponse,
			String contentType) {
		try {
			ODataResponse writeEntry = EntityProvider.writeEntry(contentType, uriInfo.getTargetEntitySet(),
					dataProviderResponse.getResultEntity(),
					getEntityProviderWriteProperties((UriInfo) uriInfo, dataProviderResponse));
			if (writeEntry.getHeader(ETAG) != null) {
				this.etagHeader = writeEntry.getHeader(ETAG);
				String etagKey = getEtagKey((UriInfo) uriInfo, null);
				EtagUtils.setEtagMap(etagKey, this.etagHeader);
			}
		} catch (ODataException e) {
			this.etagHeader = null;
		}

	}

	/**
	 * Serves the $metadata document. HEAD is rejected before the try block, so that error is not
	 * remapped. With a server URL configured the document is returned at once with CORS headers;
	 * otherwise statistics, system, caching and Last-Modified headers are applied, with 304 when
	 * the client's date is not older than the model.
	 */
	@Override
	public ODataResponse readMetadata(GetMetadataUriInfo uriInfo, String contentType) throws ODataException {
		String srvpath = null;
		String tenantId = null;
		ITenantProvider tenantProvider;
		String uri = null;
		String sub = null;
		String newstr = null;
		Map<String, Object> sapStatMap = null;
		if (gwlog.isDebug()) {
			gwlog.debug("readMetadata()");
		}
		checkHEADMethod(getContext());
		try {
			ODataContext context = getContext();
			this.getContext().setParameter("GWaaS-RequestType", RequestType.Type.SERVICE_METADATA_DOCUMENT);
			EdmProviderAccessor accessor = (EdmProviderAccessor) this.getContext().getService().getEntityDataModel();

			Map<String, String> predefinedNamespaces = new HashMap<String, String>();
			BasicEntityProvider basicEntityProvider = new BasicEntityProvider();
			// The version map is reloaded on each metadata read, so later operations on this
			// instance see current versions.
			this.bepVersion = getBepVersion();
			// Predefined namespace prefixes sap, ux and gp are declared so attributes in these
			// namespaces are written with those prefixes.
			predefinedNamespaces.put("sap", "http://www.sap.com/Protocols/SAPData");
			predefinedNamespaces.put("ux", "http://www.sap.com/Protocols/OData4SAP/UX");
			predefinedNamespaces.put("gp", "http://www.sap.com/Protocols/SAPData/GenericPlayer");
			IServerUrl serverUrl = ServerUrlAccessFacade.getServerUrl();
			// This early return skips statistics, system and caching headers;
			// Access-Control-Allow-Origin is the tenant node URL of the server URL.
			if (serverUrl != null) {
				this.gwlog.debug("readMetadata: Schema list=" + accessor.getEdmProvider().getSchemas());
				// A server URL is configured: answer with CORS headers for it
				DataServices serviceMetadata = new DataServices();
				serviceMetadata.setDataServiceVersion("2.0");
				serviceMetadata.setSchemas(accessor.getEdmProvider().getSchemas());
				if (AnnotationElementFacade.getInstance() != null
						&& AnnotationElementFacade.getInstance().getVocAnn() != null) {
					serviceMetadata.setAnnotationElements(
							AnnotationElementFacade.getInstance().getVocAnn().getAnnotationElements());
				}
				ODataResponse response = basicEntityProvider.writeMetadata(serviceMetadata, predefinedNamespaces);
				return ODataResponse.fromResponse(response)
						.header("Access-Control-Allow-Origin", serverUrl.getTenantNodeUrl())
						.header("Access-Control-Allow-Methods", "POST, GET, OPTIONS")
						.header("Access-Control-Allow-Credentials", "true").build();
			}
			ODataResponse metadataResponse = null;
			DataServices serviceMetadata = new DataServices();
			serviceMetadata.setDataServiceVersion("2.0");
			serviceMetadata.setSchemas(accessor.getEdmProvider().getSchemas());
			// When vocabulary annotations are available the document is written from a
			// DataServices object so the annotations are included; otherwise only the schemas are
			// written.
			if (AnnotationElementFacade.getInstance() != null
					&& AnnotationElementFacade.getInstance().getVocAnn() != null) {
				serviceMetadata.setAnnotationElements(
						AnnotationElementFacade.getInstance().getVocAnn().getAnnotationElements());
				metadataResponse = basicEntityProvider.writeMetadata(serviceMetadata, predefinedNamespaces);
			} else {
				metadataResponse = EntityProvider.writeMetadata(accessor.getEdmProvider().getSchemas(),
						predefinedNamespaces);
			}
			ODataResponse.ODataResponseBuilder responseBuilder = ODataResponse.fromResponse(metadataResponse);

			setSapStatistics(context, sapStatMap, metadataResponse);
			if (sapstatProvider.showSapStatisticsHeader(context)) {

				if (sapstatProvider.objectNotNull(getContext().getParameter("sap-statistics-hciodp"))) {
					responseBuilder.header("sap-statistics-hciodp",
							sapstatProvider.getSapStatisticsHeaderResponseValue(context));
					responseBuilder.header("sap-statistics-scc",
							getSapStatisticsSccHeader(context));
				} else if (sapstatProvider.objectNotNull(getContext().getParameter("sap-statistics"))) {
					responseBuilder.header("sap-statistics-java",
							sapstatProvider.getSapStatisticsHeaderResponseValueForXsa(context));
				}
			}
			if ((context.getParameter(SAPSYSTEM) != null) || (context.getRequestHeader(SAPSID) != null)) {
				String sapSystem = getSapSystemForSid(context);
				if (sapSystem != null) {
					responseBuilder.header(SAPSYSTEM, sapSystem);
				}
			}
			try {
				String isWebCachingEnabled = (String) this.getContext().getParameter(IS_WEBCACHING_ENABLED);

				// Without the web caching parameter, Last-Modified handling is left to the facade,
				// and only for a cached model provider.
				if (getContext().getParameter(IS_WEBCACHING_ENABLED) == null) {
					if (accessor.getEdmProvider() instanceof CacheModelProvider) {
						BEPEdmProviderFacade.getLastModified(
								((CacheModelProvider) accessor.getEdmProvider()).getModelProvider(), responseBuilder,
								context);
					}
				} else {
					if (FALSE.equals(isWebCachingEnabled)) {
						responseBuilder.header(CACHE_CONTROL, NOCACHE);
						if (accessor.getEdmProvider() instanceof CacheModelProvider) {
							BEPEdmProviderFacade.getLastModified(
									((CacheModelProvider) accessor.getEdmProvider()).getModelProvider(), responseBuilder,
									context);
						}
					}
					if (TRUE.equals(isWebCachingEnabled)) {
						if (null != context.getParameter(SAPBC) && null != context.getParameter(SAP_LANGUAGE)
								&& null != context.getParameter(SAP_CLIENT)) {
							tenantProvider = TenantProviderFacade.getTenantProvider();
							tenantId = tenantProvider.loadTenantID();
							Map<Integer, String> resourceMap = ResourceInfoProviderUtil.getResourceInfo(tenantId);
							uri = context.getPathInfo().getRequestUri().toString();
							// Takes the path from the last "/sap" onward and drops its last
							// segment before adding /$metadata; for a URI ending in
							// /sap/x/Svc/$metadata the key path is /sap/x/Svc/$metadata.
							sub = uri.substring((uri.lastIndexOf("/sap")));
							int endIndex = sub.lastIndexOf("/");
							if (endIndex != -1) {
								newstr = sub.substring(0, endIndex);
								srvpath = newstr + METADATA;
							}

							int Key = srvpath.hashCode();
							if (resourceMap != null) {
								if (resourceMap.get(Key) != null) {
									String[] val = resourceMap.get(Key).split(";");
									// Same decision as in readEntityMedia: the context token must
									// equal the first ";"-separated field of the resource entry to
									// get the one-year max-age.
									if (val[0].equals(context.getParameter(SAPBC))) {
										responseBuilder.header(CACHE_CONTROL, MAX_AGE);
										if (accessor.getEdmProvider() instanceof CacheModelProvider) {
											BEPEdmProviderFacade.getLastModified(
													((CacheModelProvider) accessor.getEdmProvider()).getModelProvider(),
													responseBuilder, context);
										}
									} else {
										responseBuilder.header(CACHE_CONTROL, NOCACHE);
										if (accessor.getEdmProvider() instanceof CacheModelProvider) {
											BEPEdmProviderFacade.getLastModified(
													((CacheModelProvider) accessor.getEdmProvider()).getModelProvider(),
													responseBuilder, context);
										}
									}

								} else {
									responseBuilder.header(CACHE_CONTROL, NOCACHE);
									if (accessor.getEdmProvider() instanceof CacheModelProvider) {
										BEPEdmProviderFacade.getLastModified(
												((CacheModelProvider) accessor.getEdmProvider()).getModelProvider(),
												responseBuilder, context);
									}

								}
							} else {
								responseBuilder.header(CACHE_CONTROL, NOCACHE);
								if (accessor.getEdmProvider() instanceof CacheModelProvider) {
									BEPEdmProviderFacade.getLastModified(
											((CacheModelProvider) accessor.getEdmProvider()).getModelProvider(),
											responseBuilder, context);
								}

							}
						} else {
							responseBuilder.header(CACHE_CONTROL, NOCACHE);
							if (accessor.getEdmProvider() instanceof CacheModelProvider) {
								BEPEdmProviderFacade.getLastModified(
										((CacheModelProvider) accessor.getEdmProvider()).getModelProvider(),
										responseBuilder, context);
							}

						}
					}

				}

				// The EDM provider must be either a cache model provider, whose inner model
				// provider is asked, or an AbstractModelProvider; any other type fails the cast.
				Date lastModifiedDate = (accessor.getEdmProvider() instanceof CacheModelProvider
						? ((CacheModelProvider) accessor.getEdmProvider()).getModelProvider()
						: (AbstractModelProvider) accessor.getEdmProvider()).getLastModified();
				if (lastModifiedDate != null) {
					// The format has no explicit locale, so day and month names follow the JVM
					// default locale; with the UTC zone the z pattern writes "UTC", which is
					// replaced below by "GMT".
					SimpleDateFormat SIMPLE_DATETIME_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
					SIMPLE_DATETIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
					String lastModifiedString = SIMPLE_DATETIME_FORMAT.format(lastModifiedDate);

					if (lastModifiedString.endsWith("UTC") || lastModifiedString.endsWith("GMT")) {
						Date ifModifiedSinceDate;
						String ifModifiedSinceHeader = context.getRequestHeader("If-Modified-Since");
						lastModifiedString = lastModifiedString.substring(0, lastModifiedString.length() - 3) + "GMT";

						if (ifModifiedSinceHeader != null) {
							try {
								// If-Modified-Since must match the same pattern; a parse failure
								// becomes an ODataException.
								ifModifiedSinceDate = SIMPLE_DATETIME_FORMAT.parse(ifModifiedSinceHeader);
							} catch (ParseException e) {
								throw new ODataException(e);
							}
							// Milliseconds are dropped on both sides, so a header equal to the
							// model's second is not older; a model time of hh:mm:ss.500 and a
							// header of hh:mm:ss give a difference of 0 and 304.
							long diff = getDatePart(ifModifiedSinceDate) - getDatePart(lastModifiedDate);
							if (diff >= 0) {
								responseBuilder.status(HttpStatusCodes.NOT_MODIFIED);
							} else {
								// max-age=0 is set only when web caching was not configured, so a
								// value chosen above is not overwritten.
								if (isWebCachingEnabled == null) {
									responseBuilder.header(CACHE_CONTROL, NOCACHE);
								}
								responseBuilder.header("Last-Modified", lastModifiedString);
							}

						} else {
							if (isWebCachingEnabled == null) {
								responseBuilder.header(CACHE_CONTROL, NOCACHE);
							}
							responseBuilder.header("Last-Modified", lastModifiedString);
						}
					}
				}
			} catch (TechnicalException e) {
				// A configuration failure in the caching block is logged and the metadata response
				// is still returned.
				log.error(e.getMessage());
			}
			return responseBuilder.build();
		} catch (ODataException e) {
			IGWException IGWe = null;
			if (null != e.getCause() && e.getCause() instanceof IGWException) {
				IGWe = (IGWException) e.getCause();
			}
			if (null != IGWe) {
				throw new ODataApplicationException(e.getMessage(), Locale.getDefault(),
						IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
						IGWe);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Returns the scc statistics map as a string for the header, or "" when the context has none.
	 */
	private String getSapStatisticsSccHeader(ODataContext context) {
		if (context != null && context.getParameter("sap-statistics-scc") != null) {
			Map<String, Object> sapStatMap = (Map<String, Object>) context
					.getParameter("sap-statistics-scc");
			return sapstatProvider.convertMapToString(sapStatMap);
		}

		return "";
	}

	/**
	 * Returns bep version from cache
	 *
	 * @return version entries for this service's tenant and destination
	 */
	protected HashMap<String, String> getBepVersion() {
		// The cache maps tenant to destination to version entries; entries are copied from the
		// destination whose tenant and name equal this service's, and an empty map is returned
		// when none matches.
		Map<String, HashMap<String, HashMap<String, String>>> bepVersionCache = CacheModelProvider.getBackendVersions();
		HashMap<String, String> bepVersion = new HashMap<>();
		for (Map.Entry<String, HashMap<String, HashMap<String, String>>> tenantEntry : bepVersionCache.entrySet()) {
			for (Map.Entry<String, HashMap<String, String>> destEntry : tenantEntry.getValue().entrySet()) {
				if ((null != tenantEntry.getKey()) && (null != service.getTenantId())
						&& service.getTenantId().equals(tenantEntry.getKey()) && (null != destEntry.getKey())
						&& (null != service.getDestinationName())
						&& service.getDestinationName().equals(destEntry.getKey())
						&& (null != destEntry.getValue())) {
					for (Map.Entry<String, String> versionEntry : destEntry.getValue().entrySet()) {
						bepVersion.put(versionEntry.getKey(), versionEntry.getValue());
					}
					// Ends the destination loop of the matching tenant; other tenants are still
					// visited but cannot match this service's tenant id.
					break;
				}
			}
		}
		return bepVersion;
	}

	/**
	 * Runs a batch in two passes. Each part is dispatched through the handler while a fresh task
	 * collects the requests the processor methods queue; parts whose answer is already known are
	 * kept as they are. Then every collected task goes to the provider in one call, and the
	 * rebuilt responses are merged back in part order.
	 */
	@Override
	public ODataResponse executeBatch(BatchHandler handler, String contentType, InputStream content)
			throws ODataException {
		if (gwlog.isDebug()) {
			gwlog.debug("executeBatch: content type = " + (contentType == null ? "<null>" : contentType)
					+ "backendVersion = " + this.bepVersion.get(BEP_SP_VERSION));
		}

		ODataContext context = getContext();
		PathInfo pathInfo = context.getPathInfo();

		EntityProviderBatchProperties batchProperties = EntityProviderBatchProperties.init().pathInfo(pathInfo).build();
		List<BatchRequestPart> requests = EntityProvider.parseBatchRequest(contentType, content, batchProperties);
		List<BatchResponsePart> responses = new ArrayList<BatchResponsePart>();
		List<Integer> dataProviderResponseIndexes = new ArrayList<Integer>();

		for (int requestIndex = 0; requestIndex < requests.size(); requestIndex++) {
			BatchRequestPart request = requests.get(requestIndex);

			// Must happen before handleBatchPart, because the operations the handler calls append
			// their requests to currentBatchTask.
			createBatchTask(request);

			BatchResponsePart response = handler.handleBatchPart(request);

			// A part answered with an error or reading $metadata is final at this point; its
			// just-created task, the last one in the list, is dropped. Other parts keep their
			// task, and their placeholder answer is discarded.
			if (!containsError(response) && !isMetadataRequest(request)) {
				dataProviderResponseIndexes.add(requestIndex);
			} else {
				responses.add(response);
				this.batchTasks.remove(this.batchTasks.size() - 1);
			}
		}

		// When nothing was queued the provider is not called and the immediate responses are
		// returned.
		if (this.batchTasks.size() == 0) {
			ODataResponse response = EntityProvider.writeBatchResponse(responses);
			ODataResponse.ODataResponseBuilder responseBuilder = ODataResponse.fromResponse(response);
			return responseBuilder.build();
		}

		List<IBatchResult> batchResults = this.dataProvider.executeBatch(this.batchTasks, context);
		List<BatchResponsePart> dataProviderResponseParts = createBatchResponseParts(this.batchTasks,
				batchResults);
		Map<String, Object> sapStatMap = null;

		// Statistics headers are left out of the batch response when any provider response carries
		// an exception; the break leaves only the inner loop, which does not change the outcome.
		boolean showSapStatBatch = true;
		if (null != batchResults && batchResults.size() > 0) {
			for (IBatchResult result : batchResults) {
				List<IDataProviderResponse> outerResponse = result.getResponses();
				for (IDataProviderResponse resp : outerResponse) {
					if (null != resp.getException()) {
						showSapStatBatch = false;
						break;
					}
				}
			}
		}

		// The remembered indexes are ascending, so inserting at each one restores part order; for
		// parts 0, 1, 2 with part 1 answered at once, [r1] becomes [p0, r1] and then [p0, r1, p2].
		for (int i = 0; i < dataProviderResponseParts.size(); i++) {
			responses.add(dataProviderResponseIndexes.get(i), dataProviderResponseParts.get(i));
		}
		ODataResponse response = EntityProvider.writeBatchResponse(responses);
		ODataResponse.ODataResponseBuilder responseBuilder = ODataResponse.fromResponse(response);
		setSapStatistics(context, sapStatMap, response);
		if (sapstatProvider.showSapStatisticsHeader(context) && showSapStatBatch) {

			if (sapstatProvider.objectNotNull(context.getParameter("sap-statistics-hciodp"))) {
				responseBuilder.header("sap-statistics-hciodp",
						sapstatProvider.getSapStatisticsHeaderResponseValue(context));
				responseBuilder.header("sap-statistics-scc",
						getSapStatisticsSccHeader(context));
			} else if (sapstatProvider.objectNotNull(context.getParameter("sap-statistics"))) {
				responseBuilder.header("sap-statistics-java",
						sapstatProvider.getSapStatisticsHeaderResponseValueForXsa(context));
			}
		}
		if ((context.getParameter(SAPSYSTEM) != null) || (context.getRequestHeader(SAPSID) != null)) {
			String sapSystem = getSapSystemForSid(context);
			if (sapSystem != null) {
				responseBuilder.header(SAPSYSTEM, sapSystem);
			}
		}
		return responseBuilder.build();
	}

	/**
	 * The first response with status 400 or higher ends the change set, and only that response is
	 * returned in a non-change-set part; a 304 or 412 is compared the same way, so 412 ends it and
	 * 304 does not.
	 */
	@Override
	public BatchResponsePart executeChangeSet(BatchHandler handler, List<ODataRequest> requests)
			throws ODataException {
		// The requests of a change set belong together; the first failing
		// request ends the change set with its error response.
		List<ODataResponse> responses = new ArrayList<ODataResponse>();
		for (ODataRequest request : requests) {
			ODataResponse response = handler.handleRequest(request);
			if (response.getStatus().getStatusCode() >= HttpStatusCodes.BAD_REQUEST.getStatusCode()) {
				List<ODataResponse> errorResponses = new ArrayList<ODataResponse>(1);
				errorResponses.add(response);
				return BatchResponsePart.responses(errorResponses).changeSet(false).build();

			}
			responses.add(response);
		}
		return BatchResponsePart.responses(responses).changeSet(true).build();
	}

	/**
	 * Pairs tasks with results by index and, inside each task, requests with responses by index,
	 * so the provider must return them in the order given. An exception whose message starts with
	 * "Rollbacked" adds no response; any other exception replaces the part's responses with one
	 * error response and stops the part.
	 */
	private List<BatchResponsePart> createBatchResponseParts(List<IBatchTask> batchTasks,
			List<IBatchResult> batchResults) throws ODataException {
		List<BatchResponsePart> result = new ArrayList<BatchResponsePart>();

		for (int i = 0; i < batchTasks.size(); i++) {
			IBatchTask batchTask = batchTasks.get(i);
			IBatchResult batchResult = batchResults.get(i);
			List<ODataResponse> odataResponses = new ArrayList<ODataResponse>();
			List<IRequest> requests = batchTask.getRequests();
			List<IDataProviderResponse> responses = batchResult.getResponses();
			boolean isChangeSet = batchTask.isChangeSet();
			for (int j = 0; j < requests.size(); j++) {
				IRequest request = requests.get(j);
				IDataProviderResponse response = responses.get(j);

				ODataException exception = null;
				if (null != response) {
					exception = response.getException();
				}

				if (null != exception) {
					if (!(exception.getMessage().startsWith("Rollbacked"))) {
						isChangeSet = false;

						// When the first provider message has text, it is also tested against the
						// outdated-metadata pattern, besides the exception message.
						if (null != response.getMessageContainer() &&
								null != response.getMessageContainer().getMessageList() &&
								response.getMessageContainer().getMessageList().size() > 0 &&
								null != response.getMessageContainer().getMessageList().get(0)
										.getMessageText()) {
							checkMetadataOutdatedException(exception,
									response.getMessageContainer().getMessageList().get(0)
											.getMessageText());
						} else {
							checkMetadataOutdatedException(exception);
						}

						odataResponses.clear();
						IParameter parameter = request.getParameter();
						List<String> acceptTypes = new ArrayList<String>();
						acceptTypes.add(parameter.getContentType());
						// The error is written in the content type of the failing request, using
						// its own context for headers and URI.
						odataResponses.add(new ODataExceptionWrapper(parameter.getContext(), null, acceptTypes)
								.wrapInExceptionResponse(exception));
						break;
					}
				} else {
					odataResponses.add(createOperationResponse(request, response));
				}
			}
			result.add(BatchResponsePart.responses(odataResponses).changeSet(isChangeSet).build());
		}

		return result;
	}

	/**
	 * Writes an error document with the producer for the content type and returns it with
	 * DataServiceVersion 1.0 and the status chosen by createErrorContext.
	 */
	private ODataResponse createErrorResponse(ODataException exception, String contentType, ODataContext context)
			throws ODataException {
		ODataErrorContext errorContext = createErrorContext(exception, context, contentType);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		IErrorDocumentProducer producer = ErrorDocumentProducerFactory.getErrorDocumentProducer(contentType);
		producer.writeErrorDocument(outputStream, errorContext);

		return ODataResponse.entity(new ByteArrayInputStream(outputStream.toByteArray()))
				.header("DataServiceVersion", "1.0")
				.status(errorContext.getHttpStatus())
				.contentHeader(contentType).build();
	}

	/**
	 * Turns one provider result of a batch into the response the same request would get outside a
	 * batch, reusing the non-batch serializers so both paths give the same output.
	 */
	private ODataResponse createOperationResponse(IRequest request, IDataProviderResponse response)
			throws ODataException {
		IParameter parameter = request.getParameter();
		String contentType = parameter.getContentType();
		switch (request.getMethod()) {
			case COUNT_ENTITY_SET:
				return getCountEntitySetResponse(contentType, response);
			case CREATE_ENTITY: {
				ICreateEntityParameter createEntityParameter = (ICreateEntityParameter) parameter;
				return getCreateEntityResponse(createEntityParameter.getUriInfo(),
						createEntityParameter.getEntry(), contentType,
						createEntityParameter.getProviderPropertiesBuilder(), response, parameter.getContext());

			}
			case CREATE_ENTITY_MEDIA: {
				ICreateEntityMediaParameter createEntityMediaParameter = (ICreateEntityMediaParameter) parameter;
				return getCreateEntityMediaResponse(createEntityMediaParameter.getUriInfo(), contentType,
						response);
			}
			case DELETE_ENTITY:
				return getEntityResponse(contentType, response);
			case DELETE_ENTITY_MEDIA:
				return getEntityResponse(contentType, response);
			case DELETE_ENTITY_SIMPLE_PROPERTY_VALUE:
				throw new ODataNotImplementedException();
			case EXECUTE_FUNCTION_IMPORT:
				return getFunctionImportResponse(
						((IExecuteFunctionImportParameter) parameter).getUriInfo(), response, contentType);
			case READ_ENTITY:
				// Only READ_ENTITY sets the batch conditional values; If-None-Match takes
				// precedence, otherwise If-Match is copied, possibly as null.
				this.isBatchRequest = true;
				if (parameter.getContext().getRequestHeader(IF_NONE_MATCH) != null) {
					this.batchIfNonMatch = parameter.getContext().getRequestHeader(IF_NONE_MATCH);
				} else {
					this.batchIfMatch = parameter.getContext().getRequestHeader(IF_MATCH);
				}
				return getEntityResponse(((IReadEntityParameter) parameter).getUriInfo(), contentType, response);
			case READ_ENTITY_COMPLEX_PROPERTY:
				return getEntityComplexPropertyResponse(
						((IReadEntityComplexPropertyParameter) parameter).getUriInfo(), contentType, response);
			case READ_ENTITY_MEDIA:
				return getEntityMediaResponse(contentType, response);
			case READ_ENTITY_SET:
				return getEntitySetResponse(((IReadEntitySetParameter) parameter).getUriInfo(), contentType, response);
			case READ_ENTITY_SIMPLE_PROPERTY: {
				GetSimplePropertyUriInfo simplePropertyUriInfo = ((IReadEntitySimplePropertyParameter) parameter).getUriInfo();
				// A $value request gets the raw value, any other request the formatted property.
				return simplePropertyUriInfo.isValue()
						? getReadEntitySimplePropertyValueResponse(simplePropertyUriInfo, response)
						: getReadEntitySimplePropertyResponse(simplePropertyUriInfo, response, contentType);
			}
			case READ_EXPANDED_ENTITY:
				return getEntityResponse(((IReadExpandedEntityParameter) parameter).getUriInfo(), contentType,
						response);
			case READ_EXPANDED_ENTITY_SET:
				return getEntitySetResponse(((IReadExpandedEntitySetParameter) parameter).getUriInfo(), contentType,
						response);
			// The new ETag is computed and stored before the 204 response is built, so
			// getEntityResponse can add it as a header.
			case UPDATE_ENTITY:
				updateEtagResponseHeader(((IUpdateEntityParameter) parameter).getUriInfo(), response, contentType);
				return getEntityResponse(contentType, response);
			case UPDATE_ENTITY_MEDIA:
				return getEntityResponse(contentType, response);
			default:
				throw new ODataNotImplementedException();

		}
	}

	/**
	 * Picks status and code: an application exception keeps its status and its code or, without
	 * one, the status name such as PRECONDITION_FAILED; an HTTP cause gives its numeric code such
	 * as "404"; anything else becomes 500. Locale, request URI and headers come from the given
	 * context.
	 */
	private ODataErrorContext createErrorContext(ODataException odataException,
			ODataContext contextFromBatchTask, String contentType) throws ODataException {
		ODataErrorContext errorContext = new ODataErrorContext();
		errorContext.setContentType(contentType);
		errorContext.setException(odataException);
		if (odataException instanceof ODataApplicationException) {
			ODataApplicationException exp = (ODataApplicationException) odataException;
			errorContext.setHttpStatus(exp.getHttpStatus());
			if (exp.getCode() == null)
				errorContext.setErrorCode((exp.getHttpStatus()).name());
			else
				errorContext.setErrorCode(exp.getCode());
		} else if (odataException != null && odataException.getHttpExceptionCause() != null) {
			errorContext.setHttpStatus(odataException.getHttpExceptionCause().getHttpStatus());
			errorContext.setErrorCode(String.valueOf(odataException.getHttpExceptionCause().getHttpStatus().getStatusCode()));
		} else {
			errorContext.setHttpStatus(HttpStatusCodes.INTERNAL_SERVER_ERROR);
			errorContext.setErrorCode(HttpStatusCodes.INTERNAL_SERVER_ERROR.name());
		}
		if (odataException != null) {
			errorContext.setMessage(odataException.getMessage());
		}
		errorContext.setLocale(getLocale(contextFromBatchTask));
		errorContext.setRequestUri(contextFromBatchTask.getPathInfo().getRequestUri());
		if (contextFromBatchTask.getRequestHeaders() != null) {
			for (Map.Entry<String, List<String>> entry : contextFromBatchTask.getRequestHeaders().entrySet()) {
				errorContext.putRequestHeader(entry.getKey(), entry.getValue());
			}
		}
		return errorContext;
	}

	/**
	 * Builds the write properties for entries and feeds from the provider result: inline count,
	 * expand select tree and callbacks, tombstone callback for delta requests, and next links for
	 * skip tokens and for destinations that returned no data. Facet validation follows the
	 * configuration switch.
	 */
	private EntityProviderWriteProperties getEntityProviderWriteProperties(UriInfo uriInfo,
			IDataProviderResponse result) throws ODataException {

		Map<String, ODataCallback> callbacks = new HashMap<String, ODataCallback>();
		Integer inlineCount = null;
		String skipToken = null;
		EntityProviderWriteProperties.ODataEntityProviderPropertiesBuilder propertiesBuilder = getBuilderAfterURLRewrite();
		if (null != result) {
			inlineCount = result.getInlineCount();
			skipToken = result.getSkipToken();
			// Inject the inline count delivered by the data provider
			if (inlineCount != null) {
				propertiesBuilder.inlineCount(inlineCount);
				propertiesBuilder.inlineCountType(InlineCount.ALLPAGES);
			}
			// Create expand callbacks
			ExpandSelectTreeNode expandSelectTree = UriParser.createExpandSelectTree(uriInfo.getSelect(),
					uriInfo.getExpand());
			propertiesBuilder.expandSelectTree(expandSelectTree);
			if (!uriInfo.getExpand().isEmpty()) {
				boolean isMultiOrigin = false;
				// Walks up the chain of parent contexts; each step overwrites the flag, so the
				// outermost context's value is the one used.
				if (null != this.getContext().getBatchParentContext()) {
					ODataContext contextFromBatchTask = this.getContext().getBatchParentContext();
					while (contextFromBatchTask != null) {
						isMultiOrigin = Boolean.TRUE.equals(contextFromBatchTask.getParameter("GWaaSMultiOrigin"));
						contextFromBatchTask = contextFromBatchTask.getBatchParentContext();
					}
				} else {
					isMultiOrigin = Boolean.TRUE.equals(this.getContext().getParameter("GWaaSMultiOrigin"));
				}
				Map<String, ODataCallback> expandCallbacks = ExpandWriteCallback.getCallbacks(extractServiceRoot(),
						expandSelectTree, result.getInlineInfo(), isMultiOrigin);
				callbacks.putAll(expandCallbacks);
			}

			TombstoneCallback tombstoneCallback = null;

			// A delta request gets the deleted entities as tombstones; a non-delta request with a
			// non-empty delta token gets a callback for the token only.
			if (isDeltaRequest(uriInfo)) {
				// Create Tombstone-callbacks for Delta Responses (out of the
				// deleted Entities)
				tombstoneCallback = new TombstoneCallbackImpl(uriInfo,
						result.getDeltaToken(),
						result.getDeletedEntities(), this.service);

				callbacks.put("~tombstoneCallback", tombstoneCallback);
			} else if (result.getDeltaToken() != null && result.getDeltaToken().length() > 0) {
				// Create Tombstone-callbacks for Delta responses (just for the
				// DeltaToken)
				tombstoneCallback = new TombstoneCallbackImpl(uriInfo, result.getDeltaToken(), null, this.service);
				callbacks.put("~tombstoneCallback", tombstoneCallback);
			}
		}
		// OData V2 next link for skipToken searches
		if (skipToken != null) {
			EdmEntitySet entitySet = uriInfo.getTargetEntitySet();
			EdmEntityContainer entityContainer = entitySet.getEntityContainer();
			int resultEntriesSize = result.getResultEntities().size();
			int top = 0;
			if (uriInfo.getTop() != null && resultEntriesSize < uriInfo.getTop()) {
				top = uriInfo.getTop() - resultEntriesSize;
			}
			String nextLink = (entityContainer.isDefaultEntityContainer() ? "" : entityContainer.getName() + ".")
					+ getOdataSegmentsString() + "?$skiptoken=" + skipToken + (inlineCount == null ? "" :
							"&$inlinecount=" + InlineCount.ALLPAGES.toString().toLowerCase(Locale.ROOT))
					+ (uriInfo.getFilter() == null ? "" :
							"&$filter=" + uriInfo.getFilter().getExpressionString())
					+ (uriInfo.getOrderBy() == null ? "" :
							"&$orderby=" + uriInfo.getOrderBy().getExpressionString())
					+ (uriInfo.getTop() == null ? "" :
							(resultEntriesSize < uriInfo.getTop() ? "&$top=" + top : ""));

			propertiesBuilder.nextLink(nextLink);
		}
		// Destinations that returned no data are listed in a skip token; ["D1","D2"] gives
		// Orders?$skiptoken=MISSING_DATA_FROM_D1;D2 followed by the same query options as above.
		if (null != result) {
			List<String> destList = result.getFaultSkipToken();
			EdmEntitySet entitySet = uriInfo.getTargetEntitySet();
			String nextLink = "";
			if (null != destList && destList.size() > 0) {
				nextLink += getOdataSegmentsString() + "?$skiptoken=" + "MISSING_DATA_FROM_";
				int i = 0;
				for (String dest : destList) {
					i++;
					nextLink = nextLink + dest;
					if (i < destList.size()) {
						nextLink += (";");
					}
				}
				int resultEntriesSize = result.getResultEntities().size();
				int top = 0;
				if (uriInfo.getTop() != null && resultEntriesSize < uriInfo.getTop()) {
					top = uriInfo.getTop() - resultEntriesSize;
				}
				String inlineCountValue = "";
				if (inlineCount == null && uriInfo.getInlineCount() != null) {
					// Without a provider count, the client's requested inline count is repeated as
					// none or allpages.
					if ((uriInfo.getInlineCount().toString()).contains("NONE")) {
						inlineCountValue = InlineCount.NONE.toString().toLowerCase(Locale.ROOT);
					} else {
						inlineCountValue = InlineCount.ALLPAGES.toString().toLowerCase(Locale.ROOT);
					}
				}
				nextLink += (inlineCount == null ? (uriInfo.getInlineCount() == null ? "" :
						"&$inlinecount=" + inlineCountValue) : ("&$inlinecount="
								+ InlineCount.ALLPAGES.toString().toLowerCase(Locale.ROOT)))
						+ (uriInfo.getFilter() == null ? "" :
								"&$filter=" + uriInfo.getFilter().getExpressionString())
						+ (uriInfo.getOrderBy() == null ? "" :
								"&$orderby=" + uriInfo.getOrderBy().getExpressionString())
						+ (uriInfo.getTop() == null ? "" :
								(resultEntriesSize < uriInfo.getTop() ? "&$top=" + top : ""));
				// The link is set only when there is no $top or fewer results than $top, and then
				// replaces any link set from the provider's skip token.
				if (uriInfo.getTop() != null) {
					if (resultEntriesSize < uriInfo.getTop()) {
						propertiesBuilder.nextLink(nextLink);
					}
				} else {
					propertiesBuilder.nextLink(nextLink);
				}
			}
		}
		// Finally add the callbacks to the propertiesBuilder and build
		initializeConfiguration();
		propertiesBuilder.callbacks(callbacks);
		if (!isValidation)
			return propertiesBuilder.validatingFacets(false).build();
		return propertiesBuilder.build();
	}

	/**
	 * Joins the OData path segments of the stored request with "/", for example
	 * Customers('1')/Orders; "" when the context has no "~odataRequest" parameter. That parameter
	 * must be an ODataRequestImpl.
	 */
	private String getOdataSegmentsString() {
		String odataSegments = "";
		if (getContext().getParameter("~odataRequest") != null) {
			List<PathSegment> pathSegments = ((ODataRequestImpl) getContext()
					.getParameter("~odataRequest")).getPathInfo().getODataSegments();

			for (PathSegment pathSegment : pathSegments) {
				if (odataSegments.length() > 0)
					odataSegments += "/" + pathSegment.getPath();
				else
					odataSegments = pathSegment.getPath();

			}
		}
		return odataSegments;
	}

	public EntityProviderWriteProperties.ODataEntityProviderPropertiesBuilder getPropertiesBuilder() {
		return null;
	}

	/**
	 * Only the presence of the delta token option counts, not its value; the custom query option
	 * map must not be null.
	 */
	private boolean isDeltaRequest(UriInfo uriInfo) {
		Map<String, String> customQueryOptions = uriInfo.getCustomQueryOptions();
		return customQueryOptions.containsKey(CUSTOM_QUERY_OPTION_DELTATOKEN);
	}

	/**
	 * Copies the provider's headers, then writes its messages into the sap-message header in the
	 * format for the content type, then adds statistics and system headers. Later headers are
	 * added after the provider's, so duplicates depend on the builder's handling.
	 */
	private void setHeaders(ODataResponse.ODataResponseBuilder responseBuilder, IDataProviderResponse result,
			String contentType) throws ODataException {
		if (null != result.getHeaders()) {
			for (Map.Entry<String, String> header : (result.getHeaders()).entrySet()) {
				responseBuilder.header(header.getKey(), header.getValue());
			}
		}

		MessageContainer messageContainer = result.getMessageContainer();
		ODataContext context = getContext();
		if (null != messageContainer && null != messageContainer.getMessageList()
				&& !messageContainer.getMessageList().isEmpty()) {
			// The header is skipped when the producer returns null or an empty string.
			IHeaderMessageProducer producer = HeaderMessageProducerFactory.getHeaderMessageProducer(contentType);
			Locale locale = getLocale(context);
			String headerMessage = producer.getHeaderMessage(messageContainer, locale);
			if (headerMessage != null && headerMessage.length() > 0) {
				responseBuilder.header(SAP_HEADER_MESSAGE, headerMessage);
			}
		}

		if (sapstatProvider.showSapStatisticsHeader(context)) {

			if (sapstatProvider.objectNotNull(getContext().getParameter("sap-statistics-hciodp"))) {
				responseBuilder.header("sap-statistics-hciodp",
						sapstatProvider.getSapStatisticsHeaderResponseValue(context));
				responseBuilder.header("sap-statistics-scc",
						getSapStatisticsSccHeader(context));
			} else if (sapstatProvider.objectNotNull(getContext().getParameter("sap-statistics"))) {
				responseBuilder.header("sap-statistics-java",
						sapstatProvider.getSapStatisticsHeaderResponseValueForXsa(context));
			}
		}
		if ((context.getParameter(SAPSYSTEM) != null) || (context.getRequestHeader(SAPSID) != null)) {
			String sapSystem = getSapSystemForSid(context);
			if (sapSystem != null) {
				responseBuilder.header(SAPSYSTEM, sapSystem);
			}
		}
	}

	/**
	 * For a multi-origin request the destination lookup for the sid header runs first and its
	 * return value is not used; the result is read from the sap-system context parameter, and a
	 * lookup failure is logged and the code continues.
	 */
	private String getSapSystemForSid(ODataContext context) {
		if (context.getParameter("GWaaSMultiOrigin") != null) {
			try {
				DestinationInfoUtil.getDestinationForSid(context.getRequestHeader(SAPSID), this.service, context);
			} catch (IGWServiceException e) {
				log.error("Failed to fetch the SAP-SYSTEM value. Proceeding with null.");
			}
		}
		if (context.getParameter(SAPSYSTEM) != null)
			return context.getParameter(SAPSYSTEM).toString();
		else
			return null;
	}

	/**
	 * Return locale from odata request context.
	 *
	 * @param odataContext
	 *            odata context
	 * @return first acceptable locale, or null if there is none
	 */
	private Locale getLocale(ODataContext odataContext) {
		// The context's acceptable language list must not be null; an empty list gives a null
		// locale.
		List<Locale> locales = odataContext.getAcceptableLanguages();
		Locale locale = null;
		if (locales.size() > 0) {
			locale = locales.get(0);
		}
		return locale;
	}

	/**
	 * Builds read properties for parsing request bodies, with the type mappings the data provider
	 * returns for this URI at top level; facet validation follows the configuration switch.
	 */
	private EntityProviderReadProperties getODataEntityProviderReadProperties(UriInfo uriInfo, String contentType)
			throws ODataException {
		class TypeMappingCallBack implements OnReadInlineContent {
			private UriInfo innerUriInfo;
			private IDataProvider innerDataProvider;

			public TypeMappingCallBack(UriInfo uriInfo, IDataProvider dataProvider) {
				this.innerUriInfo = uriInfo;
				this.innerDataProvider = dataProvider;
			}

			@Override
			public EntityProviderReadProperties receiveReadProperties(
					EntityProviderReadProperties readProperties,
					EdmNavigationProperty navigationProperty) throws ODataApplicationException {
				EntityProviderReadProperties.EntityProviderReadPropertiesBuilder innerBuilder = EntityProviderReadProperties
						.init();
				try {
					Map<String, Object> innerTypeMappings = this.innerDataProvider.getTypeMapping(this.innerUriInfo,
							readProperties, navigationProperty);
					innerBuilder.addTypeMappings(innerTypeMappings);
					innerBuilder.callback(new TypeMappingCallBack(this.innerUriInfo, this.innerDataProvider));
					innerBuilder.build();
					innerBuilder.mergeSemantic(readProperties.getMergeSemantic())
							.isValidatingFacets(readProperties.isValidatingFacets());
				} catch (ODataException e) {

					throw new ODataApplicationException(e.getMessage(), Locale.getDefault(), e);
				}
				return innerBuilder.build();
			}

			@Override
			public void handleReadEntry(ReadEntryResult readEntryResult) throws ODataApplicationException {

			}

			@Override
			public void handleReadFeed(ReadFeedResult readFeedResult) throws ODataApplicationException {

			}
		}

		Map<String, Object> typeMappings;
		EntityProviderReadProperties.EntityProviderReadPropertiesBuilder builder = EntityProviderReadProperties.init();

		if (null == contentType) {
			contentType = String.valueOf(getContext().getParameter("Content-Type"));
		}
		// Top-level mappings are requested with no read properties and no navigation property.
		typeMappings = this.dataProvider.getTypeMapping(uriInfo, null, null);
		builder.addTypeMappings(typeMappings);
		builder.build();
		initializeConfiguration();
		if (!isValidation)
			return builder.isValidatingFacets(false).build();
		return builder.build();
	}

	/**
	 * Serializes a function import result by return multiplicity. A list of entities for MANY with
	 * an entity type is written as a feed of the function import's entity set; every other result
	 * goes through writeFunctionImport with only the service root. A null result gives 204,
	 * anything else 200.
	 */
	private ODataResponse getFunctionImportResponse(GetFunctionImportUriInfo uriInfo,
			IDataProviderResponse dataProviderResponse, String contentType) throws ODataException {
		EdmFunctionImport functionImport = uriInfo.getFunctionImport();
		EdmTyped edmTyped = functionImport.getReturnType();
		Object entity = null;
		EdmMultiplicity multiplicity = null;
		Map<String, Object> sapStatMap = null;

		if (edmTyped != null) {
			multiplicity = edmTyped.getMultiplicity();
		}
		// A missing multiplicity is treated as one returned entity.
		if (multiplicity == null) {
			multiplicity = EdmMultiplicity.ONE;
		}
		try {
			switch (multiplicity) {
				case MANY:
					entity = dataProviderResponse.getResultEntities();
					break;

				case ONE:
				case ZERO_TO_ONE:
					// Simple and complex return types take the property result with a null path;
					// entity returns take the single entity map.
					if (edmTyped != null && (edmTyped.getType().getKind() == EdmTypeKind.SIMPLE
							|| edmTyped.getType().getKind() == EdmTypeKind.COMPLEX)) {
						entity = dataProviderResponse.getResultProperty(null);
					} else {
						entity = dataProviderResponse.getResultEntity();
					}
					break;
				default:
					break;
			}
			ODataResponse.ODataResponseBuilder responseBuilder;

			if (entity instanceof java.util.List && multiplicity.name().equalsIgnoreCase("MANY") &&
					(functionImport.getReturnType().getType().getKind() == EdmTypeKind.ENTITY)) {
				EntityProviderWriteProperties writeProperties = getEntityProviderWriteProperties((UriInfo) uriInfo,
						dataProviderResponse);
				List<Map<String, Object>> entityList = null;
				// An ArrayList is used as is; an unmodifiable view, whose class name is
				// UnmodifiableRandomAccessList, is replaced by the provider's list; any other List
				// type leaves entityList null.
				if (entity instanceof ArrayList) {
					entityList = (ArrayList<Map<String, Object>>) (entity);
				} else if (entity.getClass().getSimpleName().equals("UnmodifiableRandomAccessList")) {
					entityList = dataProviderResponse.getResultEntities();
				}
				responseBuilder = (ODataResponse.fromResponse(EntityProvider.writeFeed(contentType,
						functionImport.getEntitySet(), entityList, writeProperties)));
			} else {
				responseBuilder = ODataResponse.fromResponse(EntityProvider.writeFunctionImport(
						contentType, functionImport, entity, EntityProviderWriteProperties
								.serviceRoot(getContext().getPathInfo().getServiceRoot()).build()));

			}
			if (entity == null) {
				responseBuilder.status(HttpStatusCodes.NO_CONTENT);
			} else {
				responseBuilder.status(HttpStatusCodes.OK);
			}

			responseBuilder.contentHeader(contentType);
			setSapStatistics(getContext(), sapStatMap, null);
			setHeaders(responseBuilder, dataProviderResponse, contentType);
			return responseBuilder.build();
		} catch (EdmException e) {
			// EDM lookups failing here are wrapped so callers see an ODataException.
			throw new ODataException(e);
		}
	}

	/**
	 * Decides whether the created entry should be written expanded. The first navigation link of
	 * the expand tree that has data in the result decides: no inline info gives true, and
	 * otherwise the first flag being false gives true. With no linked data it is false.
	 */
	private boolean hasInlinedData(ExpandSelectTreeNode expandSelectTreeNode,
			IDataProviderResponse dataProviderResponse) {
		Map<String, Object> data = dataProviderResponse.getResultEntity();
		Map<String, ExpandSelectTreeNode> links = expandSelectTreeNode.getLinks();
		for (String navigationPropertyName : links.keySet()) {
			if (data.get(navigationPropertyName) != null) {
				boolean isInlineInitial = false;
				List<Boolean> inlineInfo = dataProviderResponse.getInlineInfo();
				if (inlineInfo == null) {
					return true;
				}
				// An empty inline info list leaves isInlineInitial false, so the result is true.
				if (inlineInfo.size() > 0) {
					isInlineInitial = inlineInfo.get(0);
				}
				return !isInlineInitial;
			}
		}
		return false;
	}

	/**
	 * Serves the service document. Batch mode is rejected as not implemented. HEAD returns the
	 * default document with statistics and system headers. Otherwise a provider-supplied producer
	 * writes the document into a buffer, and without one the inherited default document is
	 * returned.
	 */
	@Override
	public ODataResponse readServiceDocument(GetServiceDocumentUriInfo uriInfo, String contentType)
			throws ODataException {
		if (gwlog.isDebug()) {
			gwlog.debug("readServiceDocument()");
		}
		if (this.getContext().isInBatchMode()) {
			throw new ODataNotImplementedException();
		}
		ODataContext context = getContext();
		if ("HEAD".equals(getContext().getHttpMethod())) {
			ODataResponse odataResponse = super.readServiceDocument(uriInfo, contentType);
			ODataResponse.ODataResponseBuilder odataResponseBuilder = ODataResponse.fromResponse(odataResponse);
			// The response returned by setStatistics is not the one built below; the statistics
			// headers for the builder are added explicitly afterwards.
			setStatistics(context, odataResponse);
			if (sapstatProvider.showSapStatisticsHeader(context)) {
				if (sapstatProvider.objectNotNull(context.getParameter("sap-statistics-hciodp"))) {
					odataResponseBuilder.header("sap-statistics-hciodp",
							sapstatProvider.getSapStatisticsHeaderResponseValue(context));
					odataResponseBuilder.header("sap-statistics-scc",
							getSapStatisticsSccHeader(context));
				} else if (sapstatProvider.objectNotNull(context.getParameter("sap-statistics"))) {
					odataResponseBuilder.header("sap-statistics-java",
							sapstatProvider.getSapStatisticsHeaderResponseValueForXsa(context));
				}
			}
			if ((context.getParameter(SAPSYSTEM) != null) || (context.getRequestHeader(SAPSID) != null)) {
				String sapSystem = getSapSystemForSid(context);
				if (sapSystem != null) {
					odataResponseBuilder.header(SAPSYSTEM, sapSystem);
				}
			}
			return odataResponseBuilder.build();
		}

		try {
			ByteArrayOutputStream outputStream;
			OutputStreamWriter writer = null;
			try {
				outputStream = new ByteArrayOutputStream();
				// The writer encodes as UTF-8; an unknown charset would raise
				// UnsupportedEncodingException, handled below.
				writer = new OutputStreamWriter(outputStream, DEFAULT_CHARSET);

				IServiceDocumentProducer producer = this.dataProvider.getServiceDocumentProducer(getContext(),
						this.service, contentType, writer);

				// Without an own ServiceDocumentProducer the default service
				// document is written.
				if (null == producer) {
					// A null producer means the provider has no own document, so the inherited
					// default is returned with statistics headers.
					return setStatistics(context, super.readServiceDocument(uriInfo, contentType));
				} else {
					this.getContext().setParameter("GWaaS-RequestType", RequestType.Type.SERVICE_DOCUMENT);
					producer.writeServiceDocument();
					ODataResponse response = ODataResponse.entity(new ByteArrayInputStream(outputStream.toByteArray()))
							.contentHeader(producer.getContentHeader()).build();
					ODataResponse.ODataResponseBuilder odataResponseBuilder = ODataResponse.fromResponse(response)
							.header("DataServiceVersion", producer.getDataServiceVersion());
					if (null != producer.getResponseContentType()) {
						odataResponseBuilder.contentHeader(producer.getResponseContentType());
					}
					if (null != writer) {
						writer.close();
					}
					setStatistics(context, response);
					if (sapstatProvider.showSapStatisticsHeader(context)) {
						if (sapstatProvider.objectNotNull(context.getParameter("sap-statistics-hciodp"))) {
							odataResponseBuilder.header("sap-statistics-hciodp",
									sapstatProvider.getSapStatisticsHeaderResponseValue(context));
							odataResponseBuilder.header("sap-statistics-scc",
									getSapStatisticsSccHeader(context));
						} else if (sapstatProvider.objectNotNull(context.getParameter("sap-statistics"))) {
							odataResponseBuilder.header("sap-statistics-java",
									sapstatProvider.getSapStatisticsHeaderResponseValueForXsa(context));
						}
					}
					if ((context.getParameter(SAPSYSTEM) != null) || (context.getRequestHeader(SAPSID) != null)) {
						String sapSystem = getSapSystemForSid(context);
						if (sapSystem != null) {
							odataResponseBuilder.header(SAPSYSTEM, sapSystem);
						}
					}
					return odataResponseBuilder.build();
				}
			} catch (UnsupportedEncodingException e) {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException ex) {
						this.gwlog.error("readServiceDocument() failed: message = " + ex.toString(), ex);
						throw new EntityProviderException(EntityProviderException.COMMON, ex);
					}
				}
				this.gwlog.error("readServiceDocument() failed: message = " + e.toString(), e);
				throw new EntityProviderException(EntityProviderException.COMMON, e);
			} catch (IOException e2) {
				this.gwlog.error("readServiceDocument() failed: message = " + e2.toString(), e2);
				throw new EntityProviderException(EntityProviderException.COMMON, e2);
			}
		} catch (ODataException e2) {
			IGWException IGWe = null;
			if (null != e2.getCause() && e2.getCause() instanceof IGWException) {
				IGWe = (IGWException) e2.getCause();
			}
			if (null != IGWe) {
				throw new ODataApplicationException(e2.getMessage(), Locale.getDefault(),
						IGWe.getHttpStatusCode(), IGWe.getErrorCode(),
						IGWe);
			} else {
				throw e2;
			}
		}
	}

	/**
	 * Only a part outside a change set is inspected, and only its first response; a status of 400
	 * or higher counts as an error.
	 */
	private boolean containsError(BatchResponsePart batchResponsePart) {
		if (!batchResponsePart.isChangeSet()) {
			ODataResponse response = batchResponsePart.getResponses().get(0);
			if (response.getStatus().getStatusCode() >= HttpStatusCodes.BAD_REQUEST.getStatusCode()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A part is a $metadata read when it is not a change set and its first request's first path
	 * segment is "$metadata"; that request must have at least one segment.
	 */
	private boolean isMetadataRequest(BatchRequestPart request) {
		if (request.isChangeSet()) {
			return false;
		}
		ODataRequest odataRequest = request.getRequests().get(0);
		List<PathSegment> odataSegments = odataRequest.getPathInfo().getODataSegments();
		return "$metadata".equals(odataSegments.get(0).getPath());
	}

	/**
	 * Queues the call on the current batch task and returns a 204 placeholder with the mocked
	 * Location; executeBatch discards this placeholder and builds the real response from the
	 * provider result.
	 */
	private ODataResponse addRequestAndExit(Method method, IParameter parameter) {
		Request request = new Request(method, parameter);
		this.currentBatchTask.addRequest(request);
		return ODataResponse.newBuilder().status(HttpStatusCodes.NO_CONTENT)
				.header("Location", mockedLocationHeader).build();
	}

	/**
	 * Reference data is computed only for change sets, since only their requests may refer to each
	 * other by content id.
	 */
	private void createBatchTask(BatchRequestPart request) {
		this.currentBatchTask = new BatchTask();
		this.currentBatchTask.setChangeSet(request.isChangeSet());
		if (request.isChangeSet()) {
			List<Integer> referencingRequestsData = findReferencingRequestsInfo(request.getRequests());
			this.currentBatchTask.setReferencingRequestsData(referencingRequestsData);
			List<String> referencingRequestsContentRefId = findReferencingRequestContentRefIdInfo(
					request.getRequests());
			this.currentBatchTask.setContentIdRef(referencingRequestsContentRefId);
		}
		this.batchTasks.add(this.currentBatchTask);
	}

	/**
	 * For each request of a change set, gives the content id it refers to through a first segment
	 * like $1, as "1", or "" when none; returns null when no request refers to another. Requests
	 * [Orders, $1/Items] give ["", "1"].
	 */
	private List<String> findReferencingRequestContentRefIdInfo(List<ODataRequest> requests) {
		boolean isSomeReferenceFound = false;
		List<PathSegment> odataSegments = new ArrayList<PathSegment>();
		List<String> referenceRequestData = new ArrayList<String>();
		for (ODataRequest request : requests) {
			odataSegments = request.getPathInfo().getODataSegments();
			// The pattern \$.* matches any segment starting with "$", so other "$" segments are
			// also read as references.
			if (!odataSegments.isEmpty() && odataSegments.get(0).getPath().matches("\\$.*")) {
				String referencedRequestContentID = odataSegments.get(0).getPath().substring(1);
				referenceRequestData.add(referencedRequestContentID);
				isSomeReferenceFound = true;
			} else {
				referenceRequestData.add("");
			}
		}
		log.debug("Is Reference found:" + isSomeReferenceFound);
		if (isSomeReferenceFound) {
			return referenceRequestData;
		} else {
			return null;
		}
	}

	/**
	 * For each request gives the index of the request it refers to through $id, -1 when it refers
	 * to none, and null when the id is unknown or defined only later. Requests [POST Orders with
	 * content id 1, POST $1/Items] give [-1, 0]; null is returned when nothing refers.
	 */
	public List<Integer> findReferencingRequestsInfo(List<ODataRequest> requests) {
		boolean isSomeReferenceFound = false;
		List<PathSegment> odataSegments = new ArrayList<PathSegment>();
		List<Integer> referenceRequestData = new ArrayList<Integer>();
		HashMap<String, Integer> contentIDMapping = new HashMap<String, Integer>();
		for (ODataRequest request : requests) {
			// The MIME header content id wins over the request header one; a request with neither
			// cannot be referenced.
			if (request.getRequestHeaderValue("MimeHeader-ContentId") != null) {
				contentIDMapping.put(request.getRequestHeaderValue("MimeHeader-ContentId"), requests.indexOf(request));
			} else if (request.getRequestHeaderValue("RequestHeader-ContentId") != null) {
				contentIDMapping.put(request.getRequestHeaderValue("RequestHeader-ContentId"),
						requests.indexOf(request));
			}
			odataSegments = request.getPathInfo().getODataSegments();
			if (!odataSegments.isEmpty() && odataSegments.get(0).getPath().matches("\\$.*")) {
				String referencedRequestContentID = odataSegments.get(0).getPath().substring(1);
				referenceRequestData.add(contentIDMapping.get(referencedRequestContentID));
				isSomeReferenceFound = true;
			} else {
				referenceRequestData.add(-1);
			}
		}
		if (isSomeReferenceFound) {
			return referenceRequestData;
		} else {
			return null;
		}
	}

	/**
	 * The response must not be null; a provider exception is checked for an outdated-metadata
	 * message and then thrown as it is.
	 */
	private void checkDataProviderResponseException(IDataProviderResponse dataProviderResponse) throws ODataException {
		if (null != dataProviderResponse.getException()) {
			checkMetadataOutdatedException(dataProviderResponse.getException());
			throw dataProviderResponse.getException();
		}
	}

	/**
	 * Clears the metadata cache of this service when the message matches the outdated pattern or
	 * equals BEP_003; the cache id is namespace.service.version.destination, for example
	 * NS.Svc.1.DEST. The exception is not thrown here.
	 */
	private void checkMetadataOutdatedException(Exception e) throws ODataException {
		if (e.getMessage() != null && (e.getMessage().matches(METADATA_OUTDATED) ||
				e.getMessage().toString().equalsIgnoreCase(BEP_003))) {
			String serviceId = service.getNamespace() + "." + service.getServiceName() + "." + service.getVersion()
					+ "." + service.getDestinationName();
			ApplicationConfigurationFacade.clearMetadataCache(serviceId);
		}
	}

	/**
	 * Also tests the given provider message; here the exception message and msg must both be
	 * non-null.
	 */
	private void checkMetadataOutdatedException(Exception e, String msg) throws ODataException {
		if (e.getMessage().matches(METADATA_OUTDATED) ||
				msg.matches(METADATA_OUTDATED) ||
				e.getMessage().toString().equalsIgnoreCase(BEP_003)) {
			String serviceId = service.getNamespace() + "." + service.getServiceName() + "." + service.getVersion()
					+ "." + service.getDestinationName();
			ApplicationConfigurationFacade.clearMetadataCache(serviceId);
		}
	}

	/**
	 * Every call logs and throws a 400 bad request exception; no existence check is made.
	 */
	@Override
	public ODataResponse existsEntity(GetEntityCountUriInfo uriInfo, String contentType) throws ODataBadRequestException {
		ODataBadRequestException exception = new ODataBadRequestException(ODataBadRequestException.COMMON);
		LoggerFactory.getLogger(GenericODataProcessor.class).error(exception.getMessage(), exception);
		throw exception;
	}

	/**
	 * Milliseconds from the stored request start to now; without a start time the start is 0, so
	 * the result is the current epoch time in milliseconds.
	 */
	private long getTotalTime(ODataContext context) {
		long reqStartTime = 0;
		long totalTime;
		if (null != context.getParameter("reqStartTime")) {
			reqStartTime = (Long) context.getParameter("reqStartTime");
		}
		long reqEndTime = System.currentTimeMillis();
		totalTime = reqEndTime - reqStartTime;
		log.debug("TOTAL TIME : " + totalTime + " ENDTIME/STARTTIME " + reqEndTime + " " + reqStartTime);
		return totalTime;
	}

	/**
	 * Builds a placeholder key predicate from the key properties, for example Id Int32 and Name
	 * String give Id=1,Name='dummyString'. Types are compared by instance against the EDM
	 * singletons; a type not listed reuses the previous key's value, or "" for the first key. The
	 * list must not be empty.
	 */
	public String getDummyKeyPredicateValue(final List<EdmProperty> keyPropertyList) throws EdmException {
		String keyPredicate = "";
		String value = "";
		for (EdmProperty keyProperty : keyPropertyList) {
			keyPredicate += keyProperty.getName() + '=';
			final EdmSimpleType edmSimpleType = (EdmSimpleType) keyProperty.getType();

			if (edmSimpleType == EdmSimpleTypeKind.DateTime.getEdmSimpleTypeInstance() ||
					edmSimpleType == EdmSimpleTypeKind.DateTimeOffset.getEdmSimpleTypeInstance() ||
					edmSimpleType == EdmSimpleTypeKind.Time.getEdmSimpleTypeInstance()) {

				Timestamp timestamp = new Timestamp(new Long("11111").longValue());
				value = timestamp.toString();
			} else if (edmSimpleType == EdmSimpleTypeKind.String.getEdmSimpleTypeInstance()) {
				value = "'dummyString'";
			} else if (edmSimpleType == EdmSimpleTypeKind.Int16.getEdmSimpleTypeInstance() ||
					edmSimpleType == EdmSimpleTypeKind.Int32.getEdmSimpleTypeInstance() ||
					edmSimpleType == EdmSimpleTypeKind.Int64.getEdmSimpleTypeInstance() ||
					edmSimpleType == EdmSimpleTypeKind.Decimal.getEdmSimpleTypeInstance() ||
					edmSimpleType == EdmSimpleTypeKind.Double.getEdmSimpleTypeInstance()) {

				value = String.valueOf(1);
			} else if (edmSimpleType == EdmSimpleTypeKind.Guid.getEdmSimpleTypeInstance()) {
				value = UUID.randomUUID().toString();
			}
			// Each pair ends with ",", and the last comma is cut off on return.
			keyPredicate = keyPredicate + value;
			keyPredicate += ',';
		}
		return keyPredicate.substring(0, keyPredicate.lastIndexOf(','));
	}

	/**
	 * A HEAD request gets a plain ODataException with the method-not-allowed text; a null context
	 * or method is allowed through.
	 */
	private void checkHEADMethod(ODataContext odataContext) throws ODataException {
		if (null != odataContext) {
			if (null != odataContext.getHttpMethod() && "HEAD".equals(odataContext.getHttpMethod())) {
				GatewayLogMessage msg = GatewayLogMessage.MethodNotAllowed;
				throw new ODataException(msg.getMessageText());
			}
		}
	}

	/**
	 * Maps the provider's cacheOnClient value: null, "" or "X" give no-store, no-cache; "-" gives
	 * max-age from getMaxAge, so 300 gives max-age=300; any other value adds no header.
	 */
	private void setCacheControlHeader(ODataResponse.ODataResponseBuilder responseBuilder, IDataProviderResponse result)
			throws ODataException {
		String cacheOnClient = result.getCacheOnClient();

		// If cacheOnClient is not sent, empty or 'X', the default
		// "Cache-Control" value 'no-store, no-cache' is sent
		if ((null == cacheOnClient) || cacheOnClient.equals("") || cacheOnClient.equals("X")) {
			responseBuilder.header(CACHE_CONTROL, NO_CACHE_CONTROL);
		}
		// If cacheOnClient is '-', "max-age=<maxAge>" is sent in
		// "Cache-Control"
		else if (cacheOnClient.equals("-")) {
			responseBuilder.header(CACHE_CONTROL, "max-age=" + result.getMaxAge());
		}
	}

	/**
	 * Starts write properties at the service root as the client saw it through proxies.
	 */
	public EntityProviderWriteProperties.ODataEntityProviderPropertiesBuilder getBuilderAfterURLRewrite()
			throws ODataException {
		URI rootURI = extractServiceRoot();
		return EntityProviderWriteProperties.serviceRoot(rootURI);
	}

	private URI extractServiceRoot() throws ODataException {
		URI relayUrl = null;
		URI currentServiceRoot = getContext().getPathInfo().getServiceRoot();
		String scheme = null;
		String actualRelayUrl = null;
		String xforwardedHost = null;
		try {
			StringBuffer inboundUrl = new StringBuffer(getContext().getPathInfo().getServiceRoot().toString());
			scheme = inboundUrl.substring(0, inboundUrl.indexOf("//") + 2).toString();
			if (null != getContext().getRequestHeader("Host")
					&& null != getContext().getRequestHeader("X-Original-URL")) {
				StringBuffer preUrl = new StringBuffer(scheme + getContext().getRequestHeader("Host")
						+ getContext().getRequestHeader("X-Original-URL"));
				actualRelayUrl = preUrl.delete(preUrl.lastIndexOf("/") + 1, preUrl.length()).toString();
				relayUrl = new URI(actualRelayUrl);
			} else if (null != getContext().getRequestHeader("X-Forwarded-Host")) {
				xforwardedHost = getContext().getRequestHeader("X-Forwarded-Host");
				relayUrl = new URI(scheme + xforwardedHost + currentServiceRoot.getPath());
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		if (null != relayUrl) {
			return relayUrl;
		} else {
			return currentServiceRoot;
		}
	}

	/**
	 * Fills the statistics map of the batch parent context. For the hciodp map, total and gwtotal
	 * both get the elapsed time. For the other map, fw is total minus ext, db and impl where
	 * present; total 500, ext 50, db 100 and impl 200 give fw 150. These entries must be Long
	 * values.
	 */
	private void setSapStatisticsForBatchRequest(ODataContext context, Map<String, Object> sapStatMap,
			ODataResponse response) {
		if (sapstatProvider.objectNotNull(
				context.getBatchParentContext().getParameter("sap-statistics-hciodp"))) {
			sapStatMap = (Map<String, Object>) context.getBatchParentContext()
					.getParameter("sap-statistics-hciodp");
			sapStatMap.put("total", getTotalTime(context.getBatchParentContext()));
			sapStatMap.put("gwtotal", sapStatMap.get("total"));
			sapstatProvider.setSapStatisticsResponseHeader(context.getBatchParentContext(), sapStatMap, response);
		} else if (sapstatProvider
				.objectNotNull(context.getBatchParentContext().getParameter("sap-statistics"))) {
			sapStatMap = (Map<String, Object>) context.getBatchParentContext()
					.getParameter("sap-statistics");
			sapStatMap.put("total", getTotalTime(context.getBatchParentContext()));
			Long totalTime = (Long) sapStatMap.get("total");
			Long extensionTime = (Long) sapStatMap.get("ext");
			Long dbTime = (Long) sapStatMap.get("db");
			Long implTime = (Long) sapStatMap.get("impl");
			if (extensionTime != null)
				totalTime = totalTime - extensionTime;
			if (dbTime != null)
				totalTime = totalTime - dbTime;
			if (implTime != null)
				totalTime = totalTime - implTime;
			sapStatMap.put("fw", totalTime);
			sapstatProvider.setSapStatisticsResponseHeaderForXsa(context.getBatchParentContext(), sapStatMap,
					response);
		}
	}

	/**
	 * Same computation on the request's own context; the passed sapStatMap is overwritten and may
	 * be null. The response returned by the helper must be used by the caller, and the original is
	 * returned unchanged when neither map is present.
	 */
	private ODataResponse setSapStatistics(ODataContext context, Map<String, Object> sapStatMap, ODataResponse response) {
		if (sapstatProvider.objectNotNull(context.getParameter("sap-statistics-hciodp"))) {
			sapStatMap = (Map<String, Object>) context.getParameter("sap-statistics-hciodp");
			sapStatMap.put("total", getTotalTime(context));
			sapStatMap.put("gwtotal", sapStatMap.get("total"));
			return sapstatProvider.setSapStatisticsResponseHeader(context, sapStatMap, response);
		} else if (sapstatProvider.objectNotNull(context.getParameter("sap-statistics"))) {
			sapStatMap = (Map<String, Object>) context.getParameter("sap-statistics");
			sapStatMap.put("total", getTotalTime(context));
			Long totalTime = (Long) sapStatMap.get("total");
			Long extensionTime = (Long) sapStatMap.get("ext");
			Long dbTime = (Long) sapStatMap.get("db");
			Long implTime = (Long) sapStatMap.get("impl");
			if (extensionTime != null)
				totalTime = totalTime - extensionTime;
			if (dbTime != null)
				totalTime = totalTime - dbTime;
			if (implTime != null)
				totalTime = totalTime - implTime;
			sapStatMap.put("fw", totalTime);
			return sapstatProvider.setSapStatisticsResponseHeaderForXsa(context, sapStatMap, response);
		}
		return response;
	}

	/**
	 * Truncates the milliseconds so times compare by whole seconds; 10:00:00.750 becomes
	 * 10:00:00.000.
	 */
	private long getDatePart(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

}
