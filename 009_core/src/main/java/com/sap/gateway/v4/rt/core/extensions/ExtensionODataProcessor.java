/*
 * Routes Olingo OData requests either through a registered extension or straight to a generic
 * processor. Entity read, create, update and delete look up the entity set name and ask the
 * registry for an extension of the matching request type. Batch and change-set calls look up an
 * extension by batch type instead. When an extension exists, the generic processor is
 * re-initialised and wrapped in a new ExtensionWrappedProcessor prepared with the extension
 * holder; the same call is made on that wrapper, and then process() is invoked. Counts,
 * collections, primitive and complex operations are always delegated unchanged. init must run
 * before any extended call, because it supplies the OData and metadata that the wrappers re-apply.
 */
package com.sap.gateway.v4.rt.core.extensions;

import com.sap.gateway.v4.rt.api.DataProvider;
import com.sap.gateway.v4.rt.api.extensions.ExtendBatchProcessor;
import com.sap.gateway.v4.rt.api.extensions.ExtensionException;
import com.sap.gateway.v4.rt.api.extensions.ExtensionHolder;
import com.sap.gateway.v4.rt.api.extensions.ExtensionRegistry;
import com.sap.gateway.v4.rt.api.extensions.RequestType;
import com.sap.gateway.v4.rt.core.GenericODataProcessor;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;

import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.batch.BatchFacade;
import org.apache.olingo.server.api.deserializer.DeserializerException;
import org.apache.olingo.server.api.deserializer.batch.ODataResponsePart;
import org.apache.olingo.server.api.processor.BatchProcessor;
import org.apache.olingo.server.api.processor.ComplexCollectionProcessor;
import org.apache.olingo.server.api.processor.ComplexProcessor;
import org.apache.olingo.server.api.processor.CountEntityCollectionProcessor;
import org.apache.olingo.server.api.processor.EntityCollectionProcessor;
import org.apache.olingo.server.api.processor.EntityProcessor;
import org.apache.olingo.server.api.processor.PrimitiveProcessor;
import org.apache.olingo.server.api.processor.PrimitiveValueProcessor;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.api.uri.UriInfo;

/**
 * Implements every Olingo processor interface it serves, so one instance can be registered for all
 * of these dispatch paths while only a few of them consult the extension registry.
 */
public class ExtensionODataProcessor implements EntityCollectionProcessor, EntityProcessor, BatchProcessor,
        CountEntityCollectionProcessor, PrimitiveProcessor, PrimitiveValueProcessor, ComplexCollectionProcessor, ComplexProcessor {

    /**
     * Consulted on each extensible call, keyed by RequestType plus entity set name, or by batch
     * type alone for batch and change-set requests.
     */
    private final ExtensionRegistry extensionRegistry;
    /**
     * Handles every request that has no extension, and is also the object each
     * ExtensionWrappedProcessor wraps.
     */
    private final GenericODataProcessor processor;
    /**
     * Handed unchanged to every wrapper this class creates.
     */
    private final DataProvider dataProvider;
    /**
     * Set only by init and null before it; kept so the generic processor can be re-initialised
     * with the same values before each wrap.
     */
    private OData odata;
    private ServiceMetadata serviceMetadata;

    /**
     * Does not initialise the generic processor; the server's later init call does that.
     */
    public ExtensionODataProcessor(ExtensionRegistry extensionRegistry, GenericODataProcessor processor,
                                   DataProvider dataProvider) {
        this.extensionRegistry = extensionRegistry;
        this.processor = processor;
        this.dataProvider = dataProvider;
    }

    @Override
    public void init(OData odata, ServiceMetadata serviceMetadata) {
        this.odata = odata;
        this.serviceMetadata = serviceMetadata;
        // Forwards to the generic processor, so direct delegation works even when no extension is
        // ever registered.
        processor.init(odata, serviceMetadata);
    }

    @Override
    public void countEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo)
            throws ODataApplicationException, SerializerException {
        // Counting has no extension hook and always uses the generic processor.
        processor.countEntityCollection(request, response, uriInfo);
    }

    @Override
    public void readEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
            throws ODataApplicationException, SerializerException {

        // The entity set name from the URI is the registry key, for example READ plus the set name
        // of the addressed entity.
        final String entitySetName = EdmHelper.getEdmEntitySet(uriInfo).getName();
        if (extensionRegistry.isExtensionRegistered(RequestType.READ, entitySetName)) {
            // Re-applies the stored OData and metadata to the generic processor just before it is
            // wrapped, so the extension path starts from the values init received.
            processor.init(odata, serviceMetadata);
            final ExtensionHolder holder = extensionRegistry.getExtension(RequestType.READ, entitySetName);
            // A fresh wrapper is built for each request, so no per-request state is shared between
            // calls.
            final ExtensionWrappedProcessor<EntityProcessor> extensionProcessor = new ExtensionWrappedProcessor<>(processor, EntityProcessor.class,
                    dataProvider);
            try {
                // The URI info is wrapped together with the request here and in createEntity,
                // while updateEntity and deleteEntity pass the raw URI info.
                extensionProcessor
                        .prepareFor(holder)
                        .readEntity(request, response, new WrappedUriInfo(uriInfo, request), responseFormat);
                // process() must follow the prepared call on the wrapper; the call on the
                // prepareFor result alone is not the last step.
                extensionProcessor.process();
            } catch (Exception e) {
                throw handleException(e);
            }
        } else {
            processor.readEntity(request, response, uriInfo, responseFormat);
        }
    }

    @Override
    public void createEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
                             ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {

        final String entitySetName = EdmHelper.getEdmEntitySet(uriInfo).getName();

        // Same lookup as readEntity, but keyed by RequestType.CREATE.
        if (extensionRegistry.isExtensionRegistered(RequestType.CREATE, entitySetName)) {
            processor.init(odata, serviceMetadata);
            final ExtensionHolder holder = extensionRegistry.getExtension(RequestType.CREATE, entitySetName);
            final ExtensionWrappedProcessor<EntityProcessor> extensionProcessor = new ExtensionWrappedProcessor<>(processor, EntityProcessor.class,
                    dataProvider);

            try {
                extensionProcessor
                        .prepareFor(holder).createEntity(request, response, new WrappedUriInfo(uriInfo, request), requestFormat, responseFormat);
                extensionProcessor.process();
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw handleException(e);
            }
        } else {
            processor.createEntity(request, response, uriInfo, requestFormat, responseFormat);
        }
    }

    @Override
    public void updateEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
                             ContentType responseFormat)
            throws ODataApplicationException, ODataLibraryException {
        final String entitySetName = EdmHelper.getEdmEntitySet(uriInfo).getName();

        // Keyed by RequestType.UPDATE; without an extension the call goes to the generic processor
        // as is.
        if (extensionRegistry.isExtensionRegistered(RequestType.UPDATE, entitySetName)) {
            processor.init(odata, serviceMetadata);
            final ExtensionHolder holder = extensionRegistry.getExtension(RequestType.UPDATE, entitySetName);
            final ExtensionWrappedProcessor<EntityProcessor> extensionProcessor = new ExtensionWrappedProcessor<>(processor, EntityProcessor.class,
                    dataProvider);
            try {
                extensionProcessor
                        .prepareFor(holder).updateEntity(request, response, uriInfo, requestFormat, responseFormat);
                extensionProcessor.process();
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw handleException(e);
            }
        } else {
            processor.updateEntity(request, response, uriInfo, requestFormat, responseFormat);
        }

    }

    /**
     * Maps a failure from the extension path to a single ODataApplicationException. An
     * InvocationTargetException is unwrapped to its innermost cause. An ODataApplicationException
     * cause is returned as is, and an ExtensionException cause is converted by its own convert().
     * Everything else becomes a generic 500. For example, a reflective call wrapping a second
     * reflective call that threw ExtensionException is unwrapped twice, and convert() decides the
     * result.
     */
    private ODataApplicationException handleException(Exception e) {
        if (e instanceof InvocationTargetException) {
            final Throwable exception = getTargetException((InvocationTargetException) e);
            if (exception instanceof ODataApplicationException) {
                return (ODataApplicationException) exception;
            } else if (exception instanceof ExtensionException) {
                return ((ExtensionException) exception).convert();
            }
        }
        // Fallback for IllegalAccessException, for other exception types, and for causes that are
        // neither of the two handled kinds: HTTP 500 with a fixed English message, and the
        // original exception is not attached.
        return new ODataApplicationException("Some not expected error occurred.", HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
                Locale.ENGLISH);
    }

    /**
     * Recursion peels nested InvocationTargetExceptions until a different throwable remains. If a
     * target is null, null is returned, and handleException then falls through to the 500
     * response.
     */
    private Throwable getTargetException(InvocationTargetException e) {
        final Throwable targetException = e.getTargetException();
        if (targetException instanceof InvocationTargetException) {
            return getTargetException((InvocationTargetException) targetException);
        } else {
            return targetException;
        }
    }

    @Override
    public void deleteEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo)
            throws ODataApplicationException, ODataLibraryException {

        final String entitySetName = EdmHelper.getEdmEntitySet(uriInfo).getName();

        // Keyed by RequestType.DELETE; deletion returns no value, so the result of process() is
        // not used.
        if (extensionRegistry.isExtensionRegistered(RequestType.DELETE, entitySetName)) {
            processor.init(odata, serviceMetadata);
            final ExtensionHolder holder = extensionRegistry.getExtension(RequestType.DELETE, entitySetName);
            final ExtensionWrappedProcessor<EntityProcessor> extensionProcessor = new ExtensionWrappedProcessor<>(processor, EntityProcessor.class,
                    dataProvider);
            try {
                extensionProcessor
                        .prepareFor(holder).deleteEntity(request, response, uriInfo);
                extensionProcessor.process();
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw handleException(e);
            }
        } else {
            processor.deleteEntity(request, response, uriInfo);
        }



    }

    @Override
    public void readEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
                                     ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {

        // Collection reads have no extension hook, even for entity sets that have READ extensions,
        // since the lookup above applies only to single-entity reads.
        processor.readEntityCollection(request, response, uriInfo, responseFormat);
    }

    @Override
    public void processBatch(BatchFacade facade, ODataRequest request, ODataResponse response) throws ODataApplicationException, ODataLibraryException {
        // Batch extensions are looked up by batch type alone, so one BATCH extension covers every
        // batch request of the service.
        if (extensionRegistry.isBatchExtensionRegistered(ExtendBatchProcessor.BatchType.BATCH)) {
            processor.init(odata, serviceMetadata);
            final ExtensionHolder holder = extensionRegistry.getBatchExtension(ExtendBatchProcessor.BatchType.BATCH);
            final ExtensionWrappedProcessor<BatchProcessor> extensionProcessor = new ExtensionWrappedProcessor<>(processor, BatchProcessor.class,
                    dataProvider);
            try {
                // The extension receives a WrappedBatchFacade around the server's facade rather
                // than the facade itself.
                extensionProcessor.prepareFor(holder).processBatch(new WrappedBatchFacade(facade), request, response);
                extensionProcessor.process();
            } catch (Exception e) {
                throw handleException(e);
            }
        } else {
            processor.processBatch(facade, request, response);
        }
    }

    @Override
    public ODataResponsePart processChangeSet(BatchFacade facade, List<ODataRequest> requests) throws ODataApplicationException, ODataLibraryException {
        // Change sets use a separate CHANGESET registration, independent of any BATCH extension.
        if (extensionRegistry.isBatchExtensionRegistered(ExtendBatchProcessor.BatchType.CHANGESET)) {
            processor.init(odata, serviceMetadata);
            final ExtensionHolder holder = extensionRegistry.getBatchExtension(ExtendBatchProcessor.BatchType.CHANGESET);
            final ExtensionWrappedProcessor<BatchProcessor> extensionProcessor = new ExtensionWrappedProcessor<>(processor, BatchProcessor.class,
                    dataProvider);
            try {
                extensionProcessor.prepareFor(holder).processChangeSet(new WrappedBatchFacade(facade), requests);
                // Unlike the void methods, the value returned by process() is the result here and
                // is handed back to Olingo as the change-set response part.
                return (ODataResponsePart) extensionProcessor.process();
            } catch (InvocationTargetException | IllegalAccessException e) {
                throw handleException(e);
            }
        } else {
            // Without a CHANGESET extension, the generic processor builds the response part
            // itself.
            return processor.processChangeSet(facade, requests);
        }
    }

    @Override
    public void readPrimitiveValue(ODataRequest request, ODataResponse response, UriInfo uriInfo,
                                   ContentType responseFormat) throws ODataApplicationException, SerializerException {
        // Primitive reads, updates and deletes, including raw values, are passed through with all
        // arguments unchanged and without an extension lookup.
        processor.readPrimitiveValue(request, response, uriInfo, responseFormat);
    }

    @Override
    public void readPrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
            throws ODataApplicationException, SerializerException {
        processor.readPrimitive(request, response, uriInfo, responseFormat);
    }

    @Override
    public void updatePrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo,
                                ContentType requestFormat, ContentType responseFormat)
            throws ODataApplicationException, DeserializerException, SerializerException {
        processor.updatePrimitive(request, response, uriInfo, requestFormat, responseFormat);
    }

    @Override
    public void deletePrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo)
            throws ODataApplicationException {
        processor.deletePrimitive(request, response, uriInfo);
    }

    @Override
    public void readComplex(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
            throws ODataApplicationException, SerializerException {
        // Complex values follow the same pass-through rule as primitives: the generic processor
        // alone handles them.
        processor.readComplex(request, response, uriInfo, responseFormat);
    }

    @Override
    public void updateComplex(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
                              ContentType responseFormat) throws ODataApplicationException, DeserializerException, SerializerException {
        processor.updateComplex(request, response, uriInfo, requestFormat, responseFormat);
    }

    @Override
    public void deleteComplex(ODataRequest request, ODataResponse response, UriInfo uriInfo)
            throws ODataApplicationException {
        processor.deleteComplex(request, response, uriInfo);
    }

    @Override
    public void readComplexCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
                                      ContentType responseFormat) throws ODataApplicationException, SerializerException {
        // Complex collections are delegated in the same way, for reads as well as for updates and
        // deletes below.
        processor.readComplexCollection(request, response, uriInfo, responseFormat);
    }

    @Override
    public void updateComplexCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
                                        ContentType requestFormat, ContentType responseFormat)
            throws ODataApplicationException, DeserializerException, SerializerException {
        processor.updateComplexCollection(request, response, uriInfo, requestFormat, responseFormat);
    }

    @Override
    public void deleteComplexCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo)
            throws ODataApplicationException {
        processor.deleteComplexCollection(request, response, uriInfo);
    }

    @Override
    public void updatePrimitiveValue(ODataRequest request, ODataResponse response, UriInfo uriInfo,
                                     ContentType requestFormat, ContentType responseFormat)
            throws ODataApplicationException, ODataLibraryException {
        // Updating a raw primitive value also bypasses the registry, even when an UPDATE extension
        // exists for the entity set.
        processor.updatePrimitiveValue(request, response, uriInfo, requestFormat, responseFormat);
    }

    @Override
    public void deletePrimitiveValue(ODataRequest request, ODataResponse response, UriInfo uriInfo)
            throws ODataApplicationException, ODataLibraryException {
        // Deleting a raw primitive value bypasses any DELETE extension; only deleteEntity consults
        // the registry for deletions.
        processor.deletePrimitiveValue(request, response, uriInfo);
    }
}
