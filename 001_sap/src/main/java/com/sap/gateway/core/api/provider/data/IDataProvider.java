/*
 * Contract between the OData request handling and a service's data provider, with one method for
 * each kind of OData request. Each per-request method gets the URI info type of its request and
 * the ODataContext; writes also get the body, either parsed into an ODataEntry or as a raw
 * InputStream with its content type. Results come back as IDataProviderResponse, or as a list of
 * them for a change set; the batch, timestamp, type mapping and service document methods return
 * other types.
 */
package com.sap.gateway.core.api.provider.data;

import com.sap.gateway.core.api.batch.IBatchResult;
import com.sap.gateway.core.api.batch.IBatchTask;
import com.sap.gateway.core.api.batch.IRequest;
import com.sap.gateway.core.api.srvrepo.IServiceInfo;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import org.apache.olingo.odata2.api.edm.EdmNavigationProperty;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.EntityProviderWriteProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.UriInfo;
import org.apache.olingo.odata2.api.uri.info.DeleteUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetComplexPropertyUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetEntityCountUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetEntityLinkCountUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetEntityLinkUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetEntitySetCountUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetEntitySetLinksCountUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetEntitySetLinksUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetEntitySetUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetEntityUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetFunctionImportUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetMediaResourceUriInfo;
import org.apache.olingo.odata2.api.uri.info.GetSimplePropertyUriInfo;
import org.apache.olingo.odata2.api.uri.info.PostUriInfo;
import org.apache.olingo.odata2.api.uri.info.PutMergePatchUriInfo;

/**
 * The operations a service's data provider implements. Each answers with a response that holds
 * the result data or the exception of the operation.
 */
public interface IDataProvider {
	/**
	 * A provider can fail in two ways, by throwing ODataException or by returning a response whose
	 * exception is set, so callers of these methods must handle both.
	 */
	IDataProviderResponse existsEntity(GetEntityCountUriInfo uriInfo, ODataContext context) throws ODataException;

	/**
	 * Only createEntity and updateEntity receive the body already parsed into an ODataEntry;
	 * createEntity also gets the builder of the write properties.
	 */
	IDataProviderResponse createEntity(PostUriInfo uriInfo, ODataEntry content, String requestContentType, EntityProviderWriteProperties.ODataEntityProviderPropertiesBuilder providerPropertiesBuilder, ODataContext context) throws ODataException;

	IDataProviderResponse readEntity(GetEntityUriInfo uriInfo, ODataContext context) throws ODataException;

	/**
	 * Only this method and updateEntityComplexProperty take a merge flag; the other updates take
	 * none.
	 */
	IDataProviderResponse updateEntity(PutMergePatchUriInfo uriInfo, ODataEntry content, String requestContentType, boolean merge, ODataContext context) throws ODataException;

	IDataProviderResponse deleteEntity(DeleteUriInfo uriInfo, ODataContext context) throws ODataException;

	IDataProviderResponse readEntityComplexProperty(GetComplexPropertyUriInfo uriInfo, ODataContext context) throws ODataException;

	IDataProviderResponse updateEntityComplexProperty(PutMergePatchUriInfo uriInfo, InputStream content, String requestContentType, boolean merge, ODataContext context) throws ODataException;

	/**
	 * The plain variants address a simple property, and the Value variants address its raw value.
	 */
	IDataProviderResponse readEntitySimpleProperty(GetSimplePropertyUriInfo uriInfo, ODataContext context) throws ODataException;

	IDataProviderResponse updateEntitySimpleProperty(PutMergePatchUriInfo uriInfo, InputStream content, String requestContentType, ODataContext context) throws ODataException;

	IDataProviderResponse updateEntitySimplePropertyValue(PutMergePatchUriInfo uriInfo, InputStream content, String requestContentType, ODataContext context) throws ODataException;

	IDataProviderResponse deleteEntitySimplePropertyValue(DeleteUriInfo uriInfo, ODataContext context) throws ODataException;

	/**
	 * Besides the body and content type, a new media resource gets a slug value.
	 */
	IDataProviderResponse createEntityMedia(PostUriInfo uriInfo, InputStream content, String requestContentType, String slugValue, ODataContext context) throws ODataException;

	IDataProviderResponse readEntityMedia(GetMediaResourceUriInfo uriInfo, ODataContext context) throws ODataException;

	IDataProviderResponse updateEntityMedia(PutMergePatchUriInfo uriInfo, InputStream content, String requestContentType, ODataContext context) throws ODataException;

	IDataProviderResponse deleteEntityMedia(DeleteUriInfo uriInfo, ODataContext context) throws ODataException;

	/**
	 * Link methods mirror the entity ones (exists, count, create, read one or many, update and
	 * delete), each with its own link URI info type.
	 */
	IDataProviderResponse existsEntityLink(GetEntityLinkCountUriInfo uriInfo, ODataContext context) throws ODataException;

	IDataProviderResponse countEntityLinks(GetEntitySetLinksCountUriInfo uriInfo, ODataContext context) throws ODataException;

	IDataProviderResponse createEntityLink(PostUriInfo uriInfo, InputStream content, String requestContentType, ODataContext context) throws ODataException;

	IDataProviderResponse readEntityLink(GetEntityLinkUriInfo uriInfo, ODataContext context) throws ODataException;

	IDataProviderResponse readEntityLinks(GetEntitySetLinksUriInfo uriInfo, ODataContext context) throws ODataException;

	IDataProviderResponse updateEntityLink(PutMergePatchUriInfo uriInfo, InputStream content, String requestContentType, ODataContext context) throws ODataException;

	IDataProviderResponse deleteEntityLink(DeleteUriInfo uriInfo, ODataContext context) throws ODataException;

	IDataProviderResponse executeFunctionImport(GetFunctionImportUriInfo uriInfo, ODataContext context) throws ODataException;

	IDataProviderResponse countEntitySet(GetEntitySetCountUriInfo uriInfo, ODataContext context) throws ODataException;

	IDataProviderResponse readEntitySet(GetEntitySetUriInfo uriInfo, ODataContext context) throws ODataException;

	/**
	 * Returns a plain map rather than a response, so failures here surface only as a thrown
	 * ODataException.
	 */
	Map<String, Object> getTimestampProperty(UriInfo uriInfo) throws ODataException;

	/**
	 * Returns a producer object rather than data, built from the context, service, content type
	 * and writer passed in.
	 */
	IServiceDocumentProducer getServiceDocumentProducer(ODataContext context, IServiceInfo service, String contentType, OutputStreamWriter writer) throws ODataException;

	/**
	 * The expanded reads use the same URI info types as readEntity and readEntitySet.
	 * ExpandWriteCallback reads expanded data from an entry's map under the navigation property
	 * name, as a map, a list of maps, an ODataEntry or an ODataFeed.
	 */
	IDataProviderResponse readExpandedEntity(GetEntityUriInfo uriInfo, ODataContext context) throws ODataException;

	IDataProviderResponse readExpandedEntitySet(GetEntitySetUriInfo uriInfo, ODataContext context) throws ODataException;

	/**
	 * The whole batch arrives in one call as a list of tasks and is answered with a list of
	 * IBatchResult.
	 */
	List<IBatchResult> executeBatch(List<IBatchTask> batchTasks, ODataContext context) throws ODataException;

	/**
	 * Change sets are answered with a list of IDataProviderResponse instead of batch results; the
	 * Integer list is passed alongside the requests.
	 */
	List<IDataProviderResponse> executeChangeSet(List<IRequest> requests, ODataContext context, List<Integer> referencingRequestsData) throws ODataException;

	/**
	 * Gets the read properties and a navigation property besides the URI info, and returns a plain
	 * map.
	 */
	Map<String, Object> getTypeMapping(UriInfo uriInfo, EntityProviderReadProperties readProperties, EdmNavigationProperty navigationProperty) throws ODataException;
}
