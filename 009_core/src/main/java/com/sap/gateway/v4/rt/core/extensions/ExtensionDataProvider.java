/*
 * Wraps another DataProvider and sends each request either to a registered extension or to that
 * wrapped provider. Read, create, update and delete look up a data-provider extension by request
 * type and entity-set name. A function or action segment in the URI is checked first by
 * getResultfromExtendOperation, which looks up a custom extension by operation name; a non-null
 * result from it answers the read, primitive, complex and action methods directly. Extensions run
 * through a fresh ExtensionWrappedDataProvider per call, and reflection failures are turned into
 * ODataApplicationException by handleException. Counting, streaming, statistics, navigation,
 * simple reads and parameters are passed straight to the wrapped provider.
 */
package com.sap.gateway.v4.rt.core.extensions;

import com.sap.gateway.v4.rt.api.DataProvider;
import com.sap.gateway.v4.rt.api.DataSourceParams;
import com.sap.gateway.v4.rt.api.ReadEntityCollectionIteratorResultType;
import com.sap.gateway.v4.rt.api.ReadEntityCollectionResultType;
import com.sap.gateway.v4.rt.api.ReadEntityResultType;
import com.sap.gateway.v4.rt.api.extensions.DataProviderResult;
import com.sap.gateway.v4.rt.api.extensions.ExtensionException;
import com.sap.gateway.v4.rt.api.extensions.ExtensionHolder;
import com.sap.gateway.v4.rt.api.extensions.ExtensionRegistry;
import com.sap.gateway.v4.rt.api.extensions.RequestType;
import com.sap.gateway.v4.rt.api.internal.TransactionParams;
import com.sap.gateway.v4.rt.api.util.SAPStatistics;
import com.sap.gateway.v4.rt.core.BaseDataProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.edm.EdmAction;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.deserializer.DeserializerResult;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResourceAction;
import org.apache.olingo.server.api.uri.UriResourceFunction;

public class ExtensionDataProvider extends BaseDataProvider {

	/**
	 * Consulted on every request: data-provider extensions are keyed by request type plus
	 * entity-set name, custom extensions by operation name only.
	 */
	private final ExtensionRegistry extensionRegistry;
	/**
	 * Answers every request that has no matching extension, and is also handed to each
	 * ExtensionWrappedDataProvider built here.
	 */
	private final DataProvider dataProvider;

	public ExtensionDataProvider(final ExtensionRegistry extensionRegistry, final DataProvider dataProvider) {
		this.extensionRegistry = extensionRegistry;
		this.dataProvider = dataProvider;
	}

	@Override
	public int countEntitySet(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		return dataProvider.countEntitySet(uriInfo, request);
	}

	@Override
	public ReadEntityResultType readEntity(final UriInfo uriInfo, final ODataRequest request)
			throws ODataApplicationException {

		// Operation extensions take precedence: if the URI holds a function or action with a
		// registered custom extension, its result is returned and the entity-set lookup below is
		// skipped.
		DataProviderResult result = getResultfromExtendOperation(uriInfo, request);
		if(result != null)	return result.getReadEntityResult();
		
		// The entity-set name from the URI is the key for the READ extension lookup.
		String entitySetName = EdmHelper.getEdmEntitySet(uriInfo).getName();

		if (extensionRegistry.isDataProviderExtensionRegistered(RequestType.READ, entitySetName)) {
			
			ExtensionHolder holder = extensionRegistry.getDataProviderExtension(RequestType.READ, entitySetName);
			
			// A new wrapper is built on each call, so nothing prepared for one request carries
			// over to another.
			ExtensionWrappedDataProvider<DataProvider> extensionMethod 
				= new ExtensionWrappedDataProvider<>(dataProvider, DataProvider.class);
				
			try {
				// The call made on what prepareFor returns selects the provider operation the
				// extension stands in for; process() then yields the extension's
				// DataProviderResult, which may be null.
				extensionMethod.prepareFor(holder).readEntity(uriInfo, request);
				result = extensionMethod.process();
				// A null extension result gives null here; the wrapped provider is not asked as a
				// fallback.
				return result == null ? null : result.getReadEntityResult();
			} catch (IllegalAccessException | InvocationTargetException e) {
				// Reflection failures are unwrapped so an extension's own OData error reaches the
				// client with its status code.
				throw handleException(e);
			}

		} else {

			return dataProvider.readEntity(uriInfo, request);
		}
	}

	@Override
	public Entity createEntity(UriInfo uriInfo, DeserializerResult deserializerResult, ODataRequest request)
			throws ODataApplicationException {

		String entitySetName = EdmHelper.getEdmEntitySet(uriInfo).getName();

		if (extensionRegistry.isDataProviderExtensionRegistered(RequestType.CREATE, entitySetName)) {

			ExtensionHolder holder = extensionRegistry.getDataProviderExtension(RequestType.CREATE, entitySetName);
			
			ExtensionWrappedDataProvider<DataProvider > extensionMethod 
				= new ExtensionWrappedDataProvider<>(dataProvider, DataProvider.class);
			
			try {
				extensionMethod.prepareFor(holder)
					.createEntity(uriInfo, deserializerResult, request);
				
				DataProviderResult result = extensionMethod.process();

				// A null result from the extension ends the call with null; the wrapped provider
				// is not called.
				if( result == null)
					return null;

				// With response handling disabled the extension's own entity is returned as is;
				// otherwise the created entity is read back.
				if( !result.handleResponseEnabled())
					return result.getEntity();
			
				// Builds a read URI from the keys the extension reported and reads through this
				// class's readEntity, so a registered READ extension also shapes the response.
				UriInfo readUriInfo =  getReadUriInfo(uriInfo, deserializerResult, result.getKeys());
				return readEntity(readUriInfo, request).getEntity();
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw handleException(e);
			}

		} else {

			return dataProvider.createEntity(uriInfo, deserializerResult, request);
		}
	}

	@Override
	public Entity updateEntity(UriInfo uriInfo, DeserializerResult deserializerResult, ODataRequest request)
			throws ODataApplicationException {

		String entitySetName = EdmHelper.getEdmEntitySet(uriInfo).getName();

		if (extensionRegistry.isDataProviderExtensionRegistered(RequestType.UPDATE, entitySetName)) {

			ExtensionHolder holder = extensionRegistry.getDataProviderExtension(RequestType.UPDATE, entitySetName);
			
			ExtensionWrappedDataProvider<DataProvider > extensionMethod 
				= new ExtensionWrappedDataProvider<>(dataProvider, DataProvider.class);
			
			try {
				extensionMethod.prepareFor(holder)
					.updateEntity(uriInfo, deserializerResult,request);
				
				DataProviderResult result = extensionMethod.process();
				
				if( result == null)
					return null;

				if( !result.handleResponseEnabled())
					return result.getEntity();
			
				// The update URI already addresses the entity, so it is reused unchanged for the
				// read-back.
				return readEntity(uriInfo, request).getEntity();
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw handleException(e);
			}

		} else {
			
			return dataProvider.updateEntity(uriInfo, deserializerResult, request);
		}
	}

	@Override
	public void deleteEntity(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {

		String entitySetName = EdmHelper.getEdmEntitySet(uriInfo).getName();

		if (extensionRegistry.isDataProviderExtensionRegistered(RequestType.DELETE, entitySetName)) {

			ExtensionHolder holder = extensionRegistry.getDataProviderExtension(RequestType.DELETE, entitySetName);
			
			ExtensionWrappedDataProvider<DataProvider> extensionMethod 
				= new ExtensionWrappedDataProvider<>(dataProvider, DataProvider.class);
			
			try {
				extensionMethod.prepareFor(holder)
					.deleteEntity(uriInfo, request);
				
				// The result is discarded because a delete returns nothing to the caller.
				extensionMethod.process();
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw handleException(e);
			}
		} else {
			
			dataProvider.deleteEntity(uriInfo, request);
		}
	}

	@Override
	public ReadEntityCollectionResultType readEntityCollection(UriInfo uriInfo, ODataRequest request)
			throws ODataApplicationException {

		DataProviderResult result = getResultfromExtendOperation(uriInfo, request);
		if(result != null)	return result.getReadEntityCollectionResult();

		// Collections have no per-entity-set extension; only an operation extension can replace
		// the wrapped provider here.
		return dataProvider.readEntityCollection(uriInfo, request);
	}

	@Override
	public ReadEntityCollectionIteratorResultType readEntityCollectionIterator(UriInfo uriInfo,
			ODataRequest request) throws ODataApplicationException {
		
		DataProviderResult result = getResultfromExtendOperation(uriInfo, request);
		// The extension answers only when its result is an EntityCollection; for example, an
		// extension returning a primitive value falls back to the wrapped provider's iterator.
		if(result == null || !(result.getResult() instanceof EntityCollection) ) 
			return dataProvider.readEntityCollectionIterator(uriInfo, request);
		
		return  result.getEntityIterator();
		
	}

	@Override
	public Boolean isStreaming() {
		return dataProvider.isStreaming();
	}

	@Override
	public SAPStatistics getStatistics() {
		return dataProvider.getStatistics();
	}
	
	@Override
	public Object readPrimitiveValue(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		DataProviderResult result = getResultfromExtendOperation(uriInfo, request);
		if(result == null)	return dataProvider.readPrimitiveValue(uriInfo, request);
		
		// The extension's raw result object is returned without conversion.
		return result.getResult();
	}
	
	@Override
	public Object readPrimitiveCollection(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		DataProviderResult result = getResultfromExtendOperation(uriInfo, request);
		if(result == null)	return dataProvider.readPrimitiveCollection(uriInfo, request);
		
		return result.getResult();
	}

	@Override
	public Object readPrimitive(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		DataProviderResult result = getResultfromExtendOperation(uriInfo, request);
		if(result != null )	return result.getResult();
		
		return dataProvider.readPrimitive(uriInfo, request);
	}

	@Override
	public Object readComplex(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		DataProviderResult result = getResultfromExtendOperation(uriInfo, request);
		if(result == null)	
			return dataProvider.readComplex(uriInfo, request);

		return result.getResult();
	}

	@Override
	public Object readComplexCollection(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		DataProviderResult result = getResultfromExtendOperation(uriInfo, request);
		if(result == null)	return dataProvider.readComplexCollection(uriInfo, request);
		
		return result.getResult();
	}

	@Override
	public EntityCollection getRelatedEntityData(final Entity source, final EdmEntityType targetEntityType,
			final EdmNavigationProperty navigationProperty, final ODataRequest request) {

		// Navigation reads never consult the registry.
		return dataProvider.getRelatedEntityData(source, targetEntityType, navigationProperty, request);
	}

	@Override
	public EntityCollection readEntitySimple(final EdmEntitySet entitySet, final ODataRequest request) {

		// Simple entity-set reads never consult the registry.
		return dataProvider.readEntitySimple(entitySet, request);
	}

	@Override
	public Object handleActionGeneric(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		DataProviderResult result = getResultfromExtendOperation(uriInfo, request);
		
        // This check runs after the extension. If an action segment declares no return type and its
        // extension ran, the empty string is returned; else the wrapped provider answers.
        for(int i=0; i<uriInfo.getUriResourceParts().size();i++ ) {
        	// Every path segment is checked, not only the last one.
        	if(uriInfo.getUriResourceParts().get(i) instanceof UriResourceAction) {
        		EdmAction action = ((UriResourceAction) uriInfo.getUriResourceParts().get(i)).getAction();
        		if (action.getReturnType() == null && extensionRegistry.isCustomExtensionRegistered(action.getName())) {
        			return "";
        		}
        	}
        }
		// Reached for non-void actions and functions; a null here means no operation extension
		// matched.
		if(result != null)	return result.getResult();
		
		return dataProvider.handleActionGeneric(uriInfo, request);
	}
	
	/**
	 * An ODataApplicationException thrown inside the extension is passed through unchanged, an
	 * ExtensionException is converted by its own convert(), and anything else, including
	 * IllegalAccessException, becomes a generic 500 error.
	 */
	private ODataApplicationException handleException(Exception e) {
		if (e instanceof InvocationTargetException) {
			Throwable exception = getTargetException((InvocationTargetException) e);
			
			if (exception instanceof ODataApplicationException) {
				return (ODataApplicationException) exception;
			}
			if (exception instanceof ExtensionException) {
				return ((ExtensionException) exception).convert();
			}
		}

		return new ODataApplicationException("Some not expected error occurred.",
				HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
	}
	
	/**
	 * Follows nested InvocationTargetException wrappers recursively; for example, an
	 * ODataApplicationException wrapped twice is returned after two steps.
	 */
	private Throwable getTargetException(InvocationTargetException e) {
		Throwable targetException = e.getTargetException();
		
		if (targetException instanceof InvocationTargetException) {
			return getTargetException((InvocationTargetException) targetException);
		}
		
		return targetException;
	}
	
	private DataProviderResult getResultfromExtendOperation(UriInfo uriInfo, ODataRequest request)
			throws ODataApplicationException {

        // Stays null when the URI has no operation segment; the isOperationCall check below keeps
        // it out of the registry lookup.
        String operationName = null;
        Boolean isOperationCall = false;
        Boolean returnVoid = false;
        // A later function or action segment overwrites an earlier one, so the last operation in
        // the path decides which extension runs.
        for(int i=0; i<uriInfo.getUriResourceParts().size();i++ ) {
        	if(uriInfo.getUriResourceParts().get(i) instanceof UriResourceFunction) {
        		isOperationCall = true;
        		operationName = ((UriResourceFunction) uriInfo.getUriResourceParts().get(i)).getFunction().getName();
        	}
        	
        	if(uriInfo.getUriResourceParts().get(i) instanceof UriResourceAction) {
        		isOperationCall = true;
        		operationName = ((UriResourceAction) uriInfo.getUriResourceParts().get(i)).getAction().getName();
        		// Only action segments set this flag; a function segment never changes it.
        		returnVoid = ((UriResourceAction) uriInfo.getUriResourceParts().get(i)).getAction().getReturnType() == null;
        	}
        }
        
        
		// Both operation kinds share one registry of custom extensions keyed by name alone.
		if (isOperationCall && extensionRegistry.isCustomExtensionRegistered(operationName)) {

			
			ExtensionHolder holder = extensionRegistry.getCustomExtension(operationName);

			ExtensionWrappedDataProvider<DataProvider > extensionMethod 
				= new ExtensionWrappedDataProvider<>(dataProvider, DataProvider.class);

			try {
				// Functions and actions alike are dispatched through the handleActionGeneric slot
				// of the wrapper.
				extensionMethod.prepareFor(holder).handleActionGeneric(uriInfo,request);
				
				DataProviderResult result = extensionMethod.process();
				
				// For a void action any result is dropped and null is returned, so callers fall
				// back to their normal path.
				if(returnVoid) return null;

				// A non-void operation whose extension produced nothing is a server error, not a
				// fallback to the wrapped provider.
				if (result == null) {
					throw new ODataApplicationException("No result set from the extension",
							HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
				}
				
				return result;
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw handleException(e);
			}

		} else {
			// Null tells every caller that no operation extension applies to this URI.
			return null;
		}
	}

	@Override
	public DataSourceParams getDSParams() {
		// Data-source parameters always come from the wrapped provider.
		return dataProvider.getDSParams();
	}

	@Override
	public TransactionParams getTSParams() {
		// Transaction parameters always come from the wrapped provider.
		return dataProvider.getTSParams();
	}
}
