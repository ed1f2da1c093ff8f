/*
 * Routes each OData data operation of a composite service to the data provider of the service that
 * owns the addressed entity set or function import, as found through MashServiceRegistry. Before
 * routing, most operations pass their URI info through resolveCrossServiceNavigation. It rewrites
 * leading cross-service navigation segments into a new start entity set and key predicates, and
 * for set reads also a filter. Where an association needs non-key values, it reads source entities
 * back through this class. Target providers are created through ProviderFactory on first use and
 * kept in a per-instance map keyed by service. Expanded reads, batches and change sets are built
 * on the single operations by calling them again on this instance.
 */
package com.sap.gateway.core.api.provider.data;

import com.sap.gateway.core.api.batch.IBatchResult;
import com.sap.gateway.core.api.batch.IBatchTask;
import com.sap.gateway.core.api.batch.ICountEntityLinksParameter;
import com.sap.gateway.core.api.batch.ICountEntitySetParameter;
import com.sap.gateway.core.api.batch.ICreateEntityLinkParameter;
import com.sap.gateway.core.api.batch.ICreateEntityMediaParameter;
import com.sap.gateway.core.api.batch.ICreateEntityParameter;
import com.sap.gateway.core.api.batch.IDeleteEntityLinkParameter;
import com.sap.gateway.core.api.batch.IDeleteEntityMediaParameter;
import com.sap.gateway.core.api.batch.IDeleteEntityParameter;
import com.sap.gateway.core.api.batch.IDeleteEntitySimplePropertyValueParameter;
import com.sap.gateway.core.api.batch.IExecuteFunctionImportParameter;
import com.sap.gateway.core.api.batch.IExistsEntityLinkParameter;
import com.sap.gateway.core.api.batch.IExistsEntityParameter;
import com.sap.gateway.core.api.batch.IParameter;
import com.sap.gateway.core.api.batch.IReadEntityComplexPropertyParameter;
import com.sap.gateway.core.api.batch.IReadEntityLinkParameter;
import com.sap.gateway.core.api.batch.IReadEntityLinksParameter;
import com.sap.gateway.core.api.batch.IReadEntityMediaParameter;
import com.sap.gateway.core.api.batch.IReadEntityParameter;
import com.sap.gateway.core.api.batch.IReadEntitySetParameter;
import com.sap.gateway.core.api.batch.IReadEntitySimplePropertyParameter;
import com.sap.gateway.core.api.batch.IReadExpandedEntityParameter;
import com.sap.gateway.core.api.batch.IReadExpandedEntitySetParameter;
import com.sap.gateway.core.api.batch.IRequest;
import com.sap.gateway.core.api.batch.IUpdateEntityComplexPropertyParameter;
import com.sap.gateway.core.api.batch.IUpdateEntityLinkParameter;
import com.sap.gateway.core.api.batch.IUpdateEntityMediaParameter;
import com.sap.gateway.core.api.batch.IUpdateEntityParameter;
import com.sap.gateway.core.api.batch.IUpdateEntitySimplePropertyParameter;
import com.sap.gateway.core.api.batch.IUpdateEntitySimplePropertyValueParameter;
import com.sap.gateway.core.api.batch.impl.BatchResult;
import com.sap.gateway.core.api.exception.DataProviderException;
import com.sap.gateway.core.api.exception.TechnicalException;
import com.sap.gateway.core.api.provider.delegate.ProviderFactory;
import com.sap.gateway.core.api.srvrepo.IServiceInfo;
import com.sap.gateway.core.internal.GWKeyPredicate;
import com.sap.gateway.core.internal.GWNavigationSegment;
import com.sap.gateway.core.internal.GWUriInfo;
import com.sap.gateway.core.internal.MashServiceRegistry;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.olingo.odata2.api.edm.EdmAssociation;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmEntityType;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmFunctionImport;
import org.apache.olingo.odata2.api.edm.EdmLiteralKind;
import org.apache.olingo.odata2.api.edm.EdmMultiplicity;
import org.apache.olingo.odata2.api.edm.EdmNavigationProperty;
import org.apache.olingo.odata2.api.edm.EdmProperty;
import org.apache.olingo.odata2.api.edm.EdmSimpleType;
import org.apache.olingo.odata2.api.edm.EdmType;
import org.apache.olingo.odata2.api.edm.provider.PropertyRef;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.EntityProviderWriteProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.api.exception.ODataNotImplementedException;
import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.uri.ExpandSelectTreeNode;
import org.apache.olingo.odata2.api.uri.KeyPredicate;
import org.apache.olingo.odata2.api.uri.NavigationSegment;
import org.apache.olingo.odata2.api.uri.UriInfo;
import org.apache.olingo.odata2.api.uri.UriParser;
import org.apache.olingo.odata2.api.uri.expression.FilterExpression;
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
 * Default implementation of the IDataProvider interface. It delegates operations to the data providers of the
 * target services and supports cross-service navigation for them; operations without a target service are
 * rejected as not implemented.
 * 
 */
public class BaseDataProvider implements IDataProvider {

	/**
	 * The composite service this provider was built for; every registry lookup passes it, so
	 * associations, navigation property names and target services are resolved within this
	 * service.
	 */
	private IServiceInfo                      _service;
	/**
	 * Cache of target data providers keyed by getServiceKey and filled lazily by getDataProvider;
	 * entries are never removed here, so one provider instance serves all later calls for the same
	 * namespace, name and version.
	 */
	private HashMap<String, IDataProvider>    _dataProvidersByServiceKey = new HashMap<String, IDataProvider>();

	/**
	 * Constructs a base data provider instance
	 * 
	 * @param service service info
	 */
	public BaseDataProvider(IServiceInfo service) {
		// The service is stored as given; no registry lookup or provider creation happens until
		// the first operation.
		_service = service;
	}

	public IServiceInfo getServiceInfo() {
		return _service;
	}

	/**
	 * The single-entity and link operations below share these steps: resolve cross-service
	 * navigation in key-to-key-only mode, pick the provider of the resolved start entity set, and
	 * hand it the resolved URI info. The cast to UriInfo is needed because the helper takes the
	 * full interface. Its result can be assigned back to the narrower type because Olingo's
	 * UriInfo extends all of the specific URI info interfaces.
	 */
	@Override
	public IDataProviderResponse existsEntity(GetEntityCountUriInfo uriInfo, ODataContext context)
			throws ODataException {
		
		/*
		 * resolve cross-service navigation and get respective data provider
		 */ 
		GetEntityCountUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		// The provider is chosen from the resolved start entity set, not the original one, so
		// after a cross-service hop the request goes to the service that owns the target set; a
		// function import, if present, takes precedence over the set.
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		// A null provider means the registry names no target service for the set. The error
		// carries the operation name and is localized for the first language the client accepts,
		// so the acceptable languages list must not be empty here.
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("existsEntity"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}
		
		// The resolved URI info is forwarded, so the target provider sees its own entity set and
		// key predicates and only the navigation segments left after the cross-service hops.
		return provider.existsEntity(resolvedUriInfo, context);
	}

	/**
	 * Resolution runs before the deep-insert check, so a malformed navigation path fails with its
	 * navigation error even when the entry would also be rejected.
	 */
	@Override
	public IDataProviderResponse createEntity(PostUriInfo uriInfo, 
			                                  ODataEntry content, 
			                                  String requestContentType,
			                                  EntityProviderWriteProperties.ODataEntityProviderPropertiesBuilder providerPropertiesBuilder, 
			                                  ODataContext context) throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */ 
		PostUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		// The check runs on the entity type of the original target entity set, which the posted entry
		// belongs to, and on the whole entry. It covers nested entries at any depth and runs before any
		// target provider is looked up.
		if (containsCrossServiceNavigationProperty(uriInfo.getTargetEntitySet().getEntityType(), content)) {
			throw new ODataException("cross-service deep insert is not supported");
		}
		
		// From here the steps match existsEntity: a missing target service becomes a
		// NOT_IMPLEMENTED error naming createEntity.
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("createEntity"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}
		
		// The posted entry, content type and write properties builder go to the target provider
		// unchanged; only the URI info is rewritten.
		return provider.createEntity(resolvedUriInfo, content, requestContentType, providerPropertiesBuilder, context);
	}

	/**
	 * Also called from inside this class: resolveCrossServiceNavigation uses it to read a source
	 * entity, and the expanded reads use it for the base entity and single-valued navigation
	 * targets.
	 */
	@Override
	public IDataProviderResponse readEntity(GetEntityUriInfo uriInfo, ODataContext context) throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */
		GetEntityUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("readEntity"), 
					                        context.getAcceptableLanguages().get(0)); 			
		} 
		
		return provider.readEntity(resolvedUriInfo, context);
	}

	/**
	 * The deep-insert check here uses the entity type of the original start entity set and runs on
	 * the whole entry before any provider lookup, as in createEntity.
	 */
	@Override
	public IDataProviderResponse updateEntity(PutMergePatchUriInfo uriInfo,
			                                  ODataEntry content, 
			                                  String requestContentType, 
			                                  boolean merge, 
			                                  ODataContext context)
			throws ODataException {
		
		/*
		 * resolve cross-service navigation and get respective data provider
		 */
		PutMergePatchUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		if (containsCrossServiceNavigationProperty(uriInfo.getStartEntitySet().getEntityType(), content)) {
			throw new ODataException("cross-service deep insert is not supported");
		}
		
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("updateEntity"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}
		
		// The merge flag is passed through, so the target provider alone decides between replace
		// and merge handling.
		return provider.updateEntity(resolvedUriInfo, content, requestContentType, merge, context);
	}

	/**
	 * In key-to-key-only mode a path through a cross-service association with target property
	 * names throws before any provider is asked, so a delete always addresses entities by key
	 * predicates.
	 */
	@Override
	public IDataProviderResponse deleteEntity(DeleteUriInfo uriInfo, ODataContext context) throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		
		DeleteUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("deleteEntity"), 
					                        context.getAcceptableLanguages().get(0)); 			
		} 
		
		return provider.deleteEntity(resolvedUriInfo, context);
	}

	/**
	 * Same routing as readEntity; the target provider gets the URI info with any cross-service
	 * hops already replaced by its own set and keys.
	 */
	@Override
	public IDataProviderResponse readEntityComplexProperty(GetComplexPropertyUriInfo uriInfo, ODataContext context)
			throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */
		GetComplexPropertyUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("readEntityComplexProperty"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}  
		
		return provider.readEntityComplexProperty(resolvedUriInfo, context);
	}

	/**
	 * The complex property stream and the merge flag go to the target provider unchanged; this
	 * class never reads the stream.
	 */
	@Override
	public IDataProviderResponse updateEntityComplexProperty(PutMergePatchUriInfo uriInfo, 
					                                         InputStream content, 
					                                         String requestContentType,
					                                         boolean merge, 
					                                         ODataContext context) 
							                                 throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */
		PutMergePatchUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("updateEntityComplexProperty"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}  
		
		return provider.updateEntityComplexProperty(resolvedUriInfo, content, requestContentType, merge, context);
	}

	/**
	 * Resolved in key-to-key-only mode, so the property is always read from an entity addressed by
	 * key predicates in the target service.
	 */
	@Override
	public IDataProviderResponse readEntitySimpleProperty(GetSimplePropertyUriInfo uriInfo, ODataContext context)
			throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		
		GetSimplePropertyUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("readEntitySimpleProperty"), 
					                        context.getAcceptableLanguages().get(0)); 			
		} 
        
		return provider.readEntitySimpleProperty(resolvedUriInfo, context);
	}

	/**
	 * This method and updateEntitySimplePropertyValue differ only in the provider method they
	 * call; both forward the stream unread.
	 */
	@Override
	public IDataProviderResponse updateEntitySimpleProperty(PutMergePatchUriInfo uriInfo, 
			                                                InputStream content, 
			                                                String requestContentType,
			                                                ODataContext context)
			throws ODataException {		
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		
		PutMergePatchUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("updateEntitySimpleProperty"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}  
		
		return provider.updateEntitySimpleProperty(resolvedUriInfo, content, requestContentType, context);
	}

	/**
	 * The raw value stream is handed on unread, together with its content type, to the provider of
	 * the resolved start set.
	 */
	@Override
	public IDataProviderResponse updateEntitySimplePropertyValue(PutMergePatchUriInfo uriInfo, 
			                                                     InputStream content, 
			                                                     String requestContentType,
			                                                     ODataContext context)
			throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		
		PutMergePatchUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("updateEntitySimplePropertyValue"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}   
		
		return provider.updateEntitySimplePropertyValue(resolvedUriInfo, content, requestContentType, context);

	}

	/**
	 * Deleting a property value is routed like deleteEntity, to the provider of the resolved start
	 * entity set.
	 */
	@Override
	public IDataProviderResponse deleteEntitySimplePropertyValue(DeleteUriInfo uriInfo, ODataContext context)
			throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		
		DeleteUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("deleteEntitySimplePropertyValue"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}   
		
		return provider.deleteEntitySimplePropertyValue(resolvedUriInfo, context);
	}

	/**
	 * The media stream and slugValue are forwarded as given; no media handling happens in this
	 * class.
	 */
	@Override
	public IDataProviderResponse createEntityMedia(PostUriInfo uriInfo, 
			                                       InputStream content, 
			                                       String requestContentType, 
			                                       String slugValue, 
			                                       ODataContext context)
			throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		 
		PostUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("createEntityMedia"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}  
		
		return provider.createEntityMedia(resolvedUriInfo, content, requestContentType, slugValue, context);
	}

	@Override
	public IDataProviderResponse readEntityMedia(GetMediaResourceUriInfo uriInfo, ODataContext context)
			throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		
		GetMediaResourceUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("readEntityMedia"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}     
		
		return provider.readEntityMedia(resolvedUriInfo, context);
	}

	@Override
	public IDataProviderResponse updateEntityMedia(PutMergePatchUriInfo uriInfo, 
			                                       InputStream content, 
			                                       String requestContentType, 
			                                       ODataContext context)
			throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		
			
		PutMergePatchUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("updateEntityMedia"), 
					                       context.getAcceptableLanguages().get(0)); 			
		} 
		 
		return provider.updateEntityMedia(resolvedUriInfo, content, requestContentType, context);
	}

	@Override
	public IDataProviderResponse deleteEntityMedia(DeleteUriInfo uriInfo, ODataContext context) throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		
		DeleteUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("deleteEntityMedia"), 
					                       context.getAcceptableLanguages().get(0)); 			
		} 
		 
		return provider.deleteEntityMedia(resolvedUriInfo, context);
	}

	@Override
	public IDataProviderResponse existsEntityLink(GetEntityLinkCountUriInfo uriInfo, ODataContext context)
			throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		
		GetEntityLinkCountUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("existsEntityLink"), 
					                        context.getAcceptableLanguages().get(0)); 			
		} 
		 
		return provider.existsEntityLink(resolvedUriInfo, context);
	}

	@Override
	public IDataProviderResponse countEntityLinks(GetEntitySetLinksCountUriInfo uriInfo, ODataContext context)
			throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		
		GetEntitySetLinksCountUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("countEntityLinks"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}
		
		return provider.countEntityLinks(resolvedUriInfo, context);
	}

	/**
	 * The link payload stream goes unread to the provider of the resolved start entity set.
	 */
	@Override
	public IDataProviderResponse createEntityLink(PostUriInfo uriInfo, 
			                                      InputStream content, 
			                                      String requestContentType,
			                                      ODataContext context) throws ODataException {		
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		
		PostUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("createEntityLink"), 
					                       context.getAcceptableLanguages().get(0)); 			
		}
		 
		return provider.createEntityLink(resolvedUriInfo, content, requestContentType, context);
	}

	@Override
	public IDataProviderResponse readEntityLink(GetEntityLinkUriInfo uriInfo, ODataContext context)
			throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		
		GetEntityLinkUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("readEntityLink"), 
					                       context.getAcceptableLanguages().get(0)); 			
		}
		 
		return provider.readEntityLink(resolvedUriInfo, context);
	}

	@Override
	public IDataProviderResponse readEntityLinks(GetEntitySetLinksUriInfo uriInfo, ODataContext context)
			throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		
		GetEntitySetLinksUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("readEntityLinks"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}
		 
		return provider.readEntityLinks(resolvedUriInfo, context);
	}

	@Override
	public IDataProviderResponse updateEntityLink(PutMergePatchUriInfo uriInfo,
			                                      InputStream content, 
			                                      String requestContentType,
			                                      ODataContext context) throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		
		PutMergePatchUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("updateEntityLink"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}
		
		return provider.updateEntityLink(resolvedUriInfo, content, requestContentType, context);
	}

	@Override
	public IDataProviderResponse deleteEntityLink(DeleteUriInfo uriInfo, ODataContext context) throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */		
		DeleteUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("deleteEntityLink"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}
		
		return provider.deleteEntityLink(resolvedUriInfo, context);
	}

	/**
	 * getTargetDataProvider checks the function import first, so the null set argument is not
	 * consulted when a function import is present; without one, the lookup throws "unsupported
	 * request type".
	 */
	@Override
	public IDataProviderResponse executeFunctionImport(GetFunctionImportUriInfo uriInfo, ODataContext context)
			throws ODataException {		
		/*
		 * no navigation to resolve; the target service is determined by the function import
		 */
		IDataProvider provider = getTargetDataProvider(uriInfo.getFunctionImport(), null);
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("executeFunctionImport"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}
		
		// The original URI info is forwarded, which matches what resolution would return, since it
		// hands back function import requests unchanged.
		return provider.executeFunctionImport(uriInfo, context);
	}

    /**
     * Resolves in key-to-any mode like readEntitySet, so counting the targets of a cross-service
     * association on non-key properties is allowed when that segment is last and no filter is
     * given.
     */
    @Override
    public IDataProviderResponse countEntitySet(GetEntitySetCountUriInfo uriInfo, ODataContext context)
            throws ODataException {
        /*
         * resolve cross-service navigation and get respective data provider
         */
        GetEntitySetCountUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo,
                true, context);
        IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(),
                resolvedUriInfo.getStartEntitySet());

        /*
         * no target data provider for the count operation: the whole set is read and counted here
         */
        if (provider == null) {
            // The fallback starts again from the original, unresolved start set, keys, segments
            // and filter, so readEntitySet performs the cross-service resolution itself.
            GWUriInfo entitySetUriInfo = new GWUriInfo((UriInfo) uriInfo, uriInfo.getStartEntitySet(),
                    uriInfo.getKeyPredicates(), uriInfo.getNavigationSegments(), uriInfo.getFilter());

            // The cast requires the response from readEntitySet to be a BaseDataProviderResponse;
            // a count set by the provider is kept as it is.
            BaseDataProviderResponse response = (BaseDataProviderResponse) readEntitySet(entitySetUriInfo, context);
            // Without a count from the provider, the size of the read result becomes the count as
            // a string; for example, three result entities give "3".
            if (response.getCount() == null) {
                response.setCount(Integer.toString(response.getResultEntities().size()));
            }

            return response;
        }

        return provider.countEntitySet(resolvedUriInfo, context);
    }

    /**
     * Only this method and countEntitySet resolve in key-to-any mode, so the resolved URI info may
     * carry a generated filter and no key predicates, which the target provider then has to
     * evaluate.
     */
    @Override
	public IDataProviderResponse readEntitySet(GetEntitySetUriInfo uriInfo, ODataContext context) throws ODataException {
		/*
		 * resolve cross-service navigation and get respective data provider
		 */

		GetEntitySetUriInfo resolvedUriInfo = resolveCrossServiceNavigation((UriInfo) uriInfo, true, context);
		IDataProvider provider = getTargetDataProvider(resolvedUriInfo.getFunctionImport(), resolvedUriInfo.getStartEntitySet());
		
		if (provider == null) {
			throw new DataProviderException(DataProviderException.NOT_IMPLEMENTED.addContent("readEntitySet"), 
					                        context.getAcceptableLanguages().get(0)); 			
		}
		
		return provider.readEntitySet(resolvedUriInfo, context);
	}

	/**
	 * Always a new empty map; getTypeMapping returns the same, so no timestamp or type mapping is
	 * reported for any request.
	 */
	@Override
	public Map<String, Object> getTimestampProperty(UriInfo uriInfo) throws ODataException {
		return new HashMap<String, Object>();
	}
	
	/**
	 * Returns true if at least one cross-service navigation property is contained in the complex entry
	 * 
	 * @param type the entity type of the entry
	 * @param content the entry
	 * @return true if the entry contains at least one cross-service navigation property
	 * 
	 * @throws EdmException if property types cannot be determined
	 */
	private boolean containsCrossServiceNavigationProperty(EdmEntityType type, ODataEntry content) throws EdmException {
		// The names are looked up by the entity type's namespace-qualified key and may be null,
		// meaning the type has no cross-service navigation properties; nested entries are still
		// checked then.
		HashSet<String>      crossServiceNavigationPropertyNames = MashServiceRegistry.getCrossServiceNavigationPropertyNames(_service, MashServiceRegistry.getEntityTypeKey(type.getNamespace(), type.getName()));		
		Map<String, Object>  properties = null;
		
		properties = content.getProperties();
		// The match is by property name only: a key of the entry's property map that appears in
		// the name set is enough, whatever its value.
		for (String key : properties.keySet()) {
			if (crossServiceNavigationPropertyNames != null && crossServiceNavigationPropertyNames.contains(key)) {
				return true;
			}
			else {
				Object value = properties.get(key);
				// Only values that are entries themselves are followed; simple and complex
				// property values are skipped. The nested entry's type is taken from the declared
				// type of the property with the same name.
				if (value instanceof ODataEntry) {
					EdmType targetType = type.getProperty(key).getType();
					
					// Recursion runs only for entity types, so each nesting level is checked
					// against its own type's names; an Order entry holding a Customer entry is
					// checked against Order's names, then against Customer's.
					if (targetType instanceof EdmEntityType) {
						if (containsCrossServiceNavigationProperty((EdmEntityType)targetType, (ODataEntry)value)) {
							return true;
						}
					}
				}					
			}
		}
		
		// Reached only when no key at any level matched; an entry without properties gives false.
		return false;
	}
	
	/**
	 * Resolves cross-service navigation that appears in UriInfo navigation segments for operations that only
	 * support key-to-key cross-service navigation.
	 * 
	 * @param uriInfo a UriInfo object
	 * @param context the OData context
	 * @return the resolved UriInfo, or uriInfo itself if there is no cross-service navigation
	 *
	 * @throws ODataException in case of any (cross-service) navigation error
	 */
	private UriInfo resolveCrossServiceNavigation(UriInfo uriInfo, ODataContext context) throws ODataException {
		// Every operation except readEntitySet and countEntitySet resolves through this overload,
		// which throws for associations with target property names, since those would turn the
		// address into a filtered set.
		return resolveCrossServiceNavigation(uriInfo, false, context);
	}

    /**
     * Resolves cross-service navigation that appears in UriInfo navigation segments. Substitutes the original start
     * entity set of UriInfo with the target-service entity set, the original key predicates with corresponding key
     * predicates of the target-service, and adapts the navigation segments list.
     * 
     * @param uriInfo a UriInfo object
     * @param isKeyToAnyCapableOperation true if the operation carrying the UriInfo objects supports non-key-to-key
     *                                   cross-service navigation
     * @param context the OData context
     * @return the resolved UriInfo, or uriInfo itself if there is no cross-service navigation
     * 
     * @throws ODataException in case of any (cross-service) navigation error
     */
	private UriInfo resolveCrossServiceNavigation(UriInfo uriInfo, boolean isKeyToAnyCapableOperation, ODataContext context) 
			throws ODataException {
		MashServiceRegistry.AssociationBundle              bundle = null;
		EdmAssociation                                     association = null;
		EdmNavigationProperty                              np = null;
		EdmEntitySet                                       currentStartEntitySet = null,
				                                           targetEntitySet = null;
		List<KeyPredicate>                                 currentKeyPredicates = null;
		List<NavigationSegment>                            remainingSegments = null;
		List<NavigationSegment>                            navigationSegments = null;
		IDataProviderResponse                              response = null;
		Map<String, Object>                                resultMap = null;
		FilterExpression                                   filterExpression = null;
		boolean                                            foundCrossServiceNavigation = false,
				                                           foundInnerServiceNavigation = false;

		// A function import has no navigation segments that could cross services, so its request
		// is returned as is.
		if (uriInfo.getFunctionImport() != null) {
			/*
			 * no edm association in case of an function import
			 */
			return uriInfo;
		}
		else if (uriInfo.getNavigationSegments() == null || uriInfo.getNavigationSegments().size() < 1) {
			/*
			 * no navigation at all
			 */
			return uriInfo;
		}
		
		/*
		 * exit immediately if no cross-service navigation occurs, throw exception if
		 * cross-service navigation occurs after inner-service navigation
		 */
		for (NavigationSegment segment : uriInfo.getNavigationSegments()) {
			// First pass: classify every segment without changing anything. A segment without a
			// navigation property or relationship returns the request unchanged at once, whatever
			// earlier segments found.
			np = segment.getNavigationProperty();
			if (np == null) {
				return uriInfo;
			}
			
			association = np.getRelationship();
			if (association == null) {
				return uriInfo;
			}
			
			// A non-null bundle marks a cross-service association of this service; null means the
			// association stays inside one service.
			bundle = MashServiceRegistry.getAssociationBundle(_service, 
					                                          association.getNamespace(),
					                                          association.getName());
			
			if (bundle == null) {
				foundInnerServiceNavigation = true;
				continue;
			}
			else {
				// Cross-service segments must all come before the first inner-service one: cross,
				// cross, inner passes, while inner, cross throws. The second pass relies on this
				// order.
				if (foundInnerServiceNavigation) {
					throw new ODataException("cross service navigation after inner-service navigation is not supported");
				}
				foundCrossServiceNavigation = true;
			}
		} 
		
		// A path of only inner-service segments leaves the request untouched, so the caller routes
		// it by its original start entity set.
		if (!foundCrossServiceNavigation) {
			return uriInfo;
		}

		/*
		 * loop over navigation segments and resolve cross-service navigation:
		 * 1. get respective association bundle
		 * 2. if source properties are given, read the source entity to resolve the 
		 *    starting key for the cross-service association
		 */		
		
		currentStartEntitySet = uriInfo.getStartEntitySet();
		// These two values move along the path: after each cross-service hop they hold the target
		// set and the keys that address it in the target service.
		currentKeyPredicates = uriInfo.getKeyPredicates();
		
		// Collects segments not consumed by a cross-service hop; they become the navigation
		// segments of the rewritten request for the target provider.
		remainingSegments = new ArrayList<NavigationSegment>();
		
		// The original filter is kept unless a key-to-property hop replaces it, which is allowed
		// only while this is null.
		filterExpression = uriInfo.getFilter();
		
		navigationSegments = uriInfo.getNavigationSegments();
		
		for (NavigationSegment segment : navigationSegments) {
			/*
			 * 1. get association bundle
			 */
			if (remainingSegments.size() > 0) {
				// Once an inner-service segment has been kept, every later segment is kept too
				// without inspection; the first pass guarantees none of them is cross-service.
				remainingSegments.add(segment);
			}
			else { 
				// np and association are non-null here, since the first pass returned early for
				// segments lacking either.
				np = segment.getNavigationProperty();
				association = np.getRelationship();
				
				bundle = MashServiceRegistry.getAssociationBundle(_service, 
						                                          association.getNamespace(),
						                                          association.getName());
				
				if (bundle == null) {
					// An inner-service segment is kept and starts the tail of remaining segments.
					remainingSegments.add(segment);
					continue;
				}
				
				/*
				 * 2. get current source entity set values
				 */
				if (bundle.sourcePropertyNames != null) {
					// Reads the current source entity through readEntity on this instance with no
					// navigation segments and no filter, so resolution of that inner read returns
					// at once and the read goes to the provider of the current set.
					GWUriInfo sourceEntityUriInfo = new GWUriInfo(uriInfo,
							                                      currentStartEntitySet,
							                                      currentKeyPredicates,
							                                      new ArrayList<NavigationSegment>(),
							                                      null);
					response = readEntity(sourceEntityUriInfo, context);
					resultMap = response.getResultEntity();
					// The key predicates are replaced by the values of the named source
					// properties, in the given order; a source entity with ExtId = 7 and source
					// names [ExtId] yields one predicate with literal 7.
					currentKeyPredicates = getPropertyValuesAsKeyPredicates(currentStartEntitySet.getEntityType(), 
							                                                resultMap, 
							                                                bundle.sourcePropertyNames);
				}
				
				/*
				 * map current key predicates to target key predicates
				 */
				targetEntitySet = currentStartEntitySet.getRelatedEntitySet(np);
				// The target set is related to the current start set, still the source of this
				// hop. No target property names means the association joins keys to keys, so the
				// target stays addressed by key predicates.
				if (bundle.targetPropertyNames == null) {
					/*
					 * handle key-to-key cross-service navigation
					 */
					List<KeyPredicate> targetEntitySetKeyPredicates = segment.getKeyPredicates();
					// Without keys on the segment, the source literals move to the target key
					// properties by position; source ('42') over a constraint whose dependent refs
					// are [Id] becomes target Id = '42'.
					if (targetEntitySetKeyPredicates == null || targetEntitySetKeyPredicates.size() <= 0) {
						/*
						 * navigation without explicit key predicate: set new start entity set and key predicates
						 */
						currentKeyPredicates = mapKeyPredicates(currentKeyPredicates, 
								                                bundle, 
								                                targetEntitySet.getEntityType());
					}
					else {
						// With keys on the segment, they must equal the substituted keys literally
						// and in order: ('42') after substitution matches a segment key ('42') but
						// not ('43') or ('042').
						if (!compareKeyPredicates(currentKeyPredicates, targetEntitySetKeyPredicates)) {
							/*
							 * key predicates in uri and after cross service substitution don't match
							 */
							throw new ODataException("key predicate mismatch");
						}
						else {
							// The segment's own predicates are kept, since they already refer to
							// the target set's key properties.
							currentKeyPredicates = targetEntitySetKeyPredicates;
						}
					}
				}
				else {					
					/*
					 * handle key-to-property cross-service navigation
					 */
					if (!isKeyToAnyCapableOperation) {
					   // Only readEntitySet and countEntitySet pass true; every other operation
					   // stops here.
					   throw new ODataException("operation is not suited for cross service associations that include non-key properties");
					}
					
					if (filterExpression != null) {
					   /*
					    * a filter from the original uri cannot be combined with
					    * non-key-to-key cross-service navigation
					    */
					   throw new ODataException("cross service associations that include non-key properties can only be applied if no filter is specified");
					}
					else if (segment != navigationSegments.get(navigationSegments.size() - 1)) {
						/*
						 * make sure that the navigation segment that contains the non-key-to-key
						 * cross-service navigation is the last one in the original navigation path
						 */
						throw new ODataException("cross service associations that include non-key properties can only be applied to the last navigation segment");						
					}
					
					/*
					 * set filter expression and clear key predicates for source entity set
					 */
					filterExpression = createFilterExpression(targetEntitySet.getEntityType(), 
							                                  currentKeyPredicates, 
							                                  bundle.targetPropertyNames);					
					// After this point the target is addressed only by the generated filter, so
					// the key predicate list must be empty. A non-empty list would address a
					// single entity instead. A new list leaves the request's own keys as they are.
					currentKeyPredicates = new ArrayList<KeyPredicate>();
				}
				
				// The hop is complete: a following cross-service segment starts from the target
				// set with the keys computed above.
				currentStartEntitySet = targetEntitySet;
			}
		}
		
		// Example: A('1')/toB/toC, with toB a key-to-key cross-service association and toC
		// inner-service, becomes start set B with B's key '1', segments [toC] and the original
		// filter.
		return new GWUriInfo(uriInfo, currentStartEntitySet, currentKeyPredicates, remainingSegments, filterExpression);
	}
		
	/**
	 * Creates a filter expression from a list of key predicates that is compatible with the properties that 
	 * are specified to associate a non-key-to-key cross-service navigation
	 * 
	 * @param edmType entity type the filter expression refers to
	 * @param keyPredicates source key predicates
	 * @param targetPropertyNames names of properties that are associated by the non-key-to-key cross-service 
	 *                            navigation
	 * @return a filter expression
	 * 
	 * @throws ODataException if the filter expression could not be created
	 */
	private FilterExpression createFilterExpression(EdmEntityType edmType,
			                                        List<KeyPredicate> keyPredicates,
			                                        List<String> targetPropertyNames) throws ODataException {
		// Keys and target property names are paired by index, so both lists must have the same
		// length; two keys with one name throws.
		if (keyPredicates.size() != targetPropertyNames.size()) {
			throw new ODataException("key predicates don't match target property names");
		}
		
		StringBuffer expression = new StringBuffer();
		
		// Pairs are joined with and: keys '1' and 'x' with names P and Q give the text P eq '1'
		// and Q eq 'x'; a literal a'b is written as 'a''b'.
		for (int i = 0; i < keyPredicates.size(); i++) {
			if (i > 0) {
				expression.append(" and ");
			}
			
			KeyPredicate p = keyPredicates.get(i);
			String       n = targetPropertyNames.get(i);
			// single quotes inside the literal are doubled to keep it a single string literal
			String       literal = p.getLiteral() == null ? null : p.getLiteral().replace("'", "''");
						
			// Every value is written as a quoted string literal, whatever the type of the target
			// property.
			expression.append(n + " eq '" + literal + "'");
		}
		
		// The text is parsed against the target entity type, so the property names must exist
		// there; the Edm argument is passed as null.
		return UriParser.parseFilter(null, edmType, expression.toString());
	}
	
	/**
	 * Compares two lists of key predicates
	 * 
	 * @param pl1 first key predicate list
	 * @param pl2 second key predicate list
	 * @return true if pl1 and pl2 are both null or their elements match literally
	 */
	private boolean compareKeyPredicates(List<KeyPredicate> pl1, List<KeyPredicate> pl2) {
		// Two null lists count as equal, one null list as different.
		if (pl1 == null && pl2 == null) {
			return true;
		}
		else if (pl1 == null || pl2 == null) {
			return false;
		}
		
		if (pl1.size() != pl2.size()) {
			return false;
		}
		
		for (int i = 0; i < pl1.size(); i++) {
			KeyPredicate p1 = pl1.get(i);
			KeyPredicate p2 = pl2.get(i);
			
			// Comparison is by literal text only; the key properties the predicates refer to are
			// not compared.
			if (!p1.getLiteral().equals(p2.getLiteral()) ) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Maps KeyPredicates from source entity set to KeyPredicates of target entity
	 * 
	 * @param sourcePredicates source key predicates
	 * @param bundle association bundle (containing the mapping)
	 * @param targetEntityType target entity type
	 * @return associated key predicates of target entity set
	 * 
	 * @throws EdmException if set cannot be correctly mapped
	 */
	private List<KeyPredicate> mapKeyPredicates(List<KeyPredicate>               sourcePredicates,
			                                    MashServiceRegistry.AssociationBundle bundle,
			                                    EdmEntityType targetEntityType) throws EdmException {
		// The i-th source literal is paired with the i-th dependent property ref of the
		// association's referential constraint, which needs both sides in the same order and at
		// least as many refs as source predicates.
		List<KeyPredicate> result = new ArrayList<KeyPredicate>();
		List<PropertyRef>  targetPropertyRefs = bundle.association.getReferentialConstraint().getDependent().getPropertyRefs();
		
		for (int i = 0; i < sourcePredicates.size(); i++) {
			// The literal is reused as is; only the property it refers to becomes the target key
			// property. A ref name that is not a target key gives a predicate with a null
			// property.
			result.add(new GWKeyPredicate(sourcePredicates.get(i).getLiteral(), 
					                      getKeyProperty(targetEntityType, targetPropertyRefs.get(i).getName())));				
		}
		return result;
	}
	
	/**
	 * Resolves a property as key value from a given EDM entity type
	 * 
	 * @param type entity type
	 * @param name name of the property that is to be resolved as key value
	 * @return an EDM property, or null if no key property has the given name
	 * 
	 * @throws EdmException if the key properties cannot be determined
	 */
	private EdmProperty getKeyProperty(EdmEntityType type, String name) throws EdmException {
		List<EdmProperty> keyProperties = type.getKeyProperties();
		
		// Linear search over the key properties by exact name; a non-key property with that name
		// is never returned.
		for (EdmProperty property : keyProperties) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}
	
	/**
	 * Get target data provider
	 * 
	 * @param functionImport edm function import
	 * @param set edm entity set
	 * @return data provider that is associated to the service that implements the given set or function import
	 * 
	 * @throws ODataException if data provider cannot be instantiated
	 */
	private IDataProvider getTargetDataProvider(EdmFunctionImport functionImport, EdmEntitySet set) 
			throws ODataException {
		IServiceInfo targetService = null;
		
		// A function import wins over the entity set when both are given.
		if (functionImport != null) {
			targetService = MashServiceRegistry.getTargetService(_service, functionImport);
		}
		else if (set != null) {
			targetService = MashServiceRegistry.getTargetService(_service, set);
		}
		else {
			// With neither, the request cannot be routed at all, which is an error rather than the
			// not-implemented case.
			throw new ODataException("unsupported request type");
		}
		
		// No target service means the registry does not map this set or function import; callers
		// turn null into a NOT_IMPLEMENTED error, while countEntitySet falls back to reading the
		// set.
		if (targetService == null) {
			return null;
		}
		
		IDataProvider dataProvider = getDataProvider(targetService);
		// A target service whose provider cannot be produced is an error, unlike having no target
		// service.
		if (dataProvider == null) {
			throw new ODataException("failed to get data provider from service");
		}
		
		return dataProvider;
	}
	
	/**
	 * Get data provider for service info instance
	 * 
	 * @param service A service info instance
	 * @return data provider that implements the service info instance
	 * 
	 * @throws ODataException if data provider cannot be instantiated
	 */
	private IDataProvider getDataProvider(IServiceInfo service) throws ODataException {
		// Providers are shared per namespace, name and version, so two service info objects with
		// equal values share one provider.
		String        serviceKey = getServiceKey(service);
		IDataProvider dataProvider;
		
		// containsKey is used rather than a null check on get, so a null once returned by the
		// factory is cached and returned later without asking the factory again;
		// getTargetDataProvider then throws.
		if (_dataProvidersByServiceKey.containsKey(serviceKey)) {
			dataProvider = _dataProvidersByServiceKey.get(serviceKey);
		}
		else {
			dataProvider = createDataProvider(service);
			_dataProvidersByServiceKey.put(serviceKey, dataProvider);
		}
		
		return dataProvider;
	}
	
	/**
	 * Get data provider from service info instance
	 * 
	 * @param service service info instance
	 * @return data provider implementation
	 * 
	 * @throws TechnicalException if data provider cannot be instantiated
	 */
	private IDataProvider createDataProvider(IServiceInfo service) throws TechnicalException {		
		// Providers are created by namespace, service name and version; a creation failure
		// surfaces as TechnicalException.
		return ProviderFactory.getDataProvider(service.getNamespace(),
				                               service.getServiceName(),
				                               service.getVersion());
	}
	
	/**
	 * Gets a key that distinguishes services
	 * 
	 * @param service a service info instance
	 * @return a service key
	 */
	private String getServiceKey(IServiceInfo service) {
		
		// Example: namespace ns, name Orders and version 2 give the key ns~Orders~2.
		return service.getNamespace() + "~" + service.getServiceName() + "~" +
		       Integer.toString(service.getVersion());		
	}

	@Override
	public IServiceDocumentProducer getServiceDocumentProducer(ODataContext context, 
						                                       IServiceInfo service, 
						                                       String contentType, 
						                                       OutputStreamWriter writer)
			                                                   throws ODataException {
		// Always null; no service document is produced by this provider.
		return null;
	}

	@Override
	public IDataProviderResponse readExpandedEntity(GetEntityUriInfo uriInfo, ODataContext context) throws ODataException {
		IDataProviderResponse response;
		// The copy keeps the start set, keys, segments and filter but clears expand and select, so
		// the plain readEntity below returns only the entity itself.
		GWUriInfo gwUriInfo = new GWUriInfo((UriInfo) uriInfo, uriInfo.getStartEntitySet(),
                uriInfo.getKeyPredicates(), uriInfo.getNavigationSegments(), uriInfo.getFilter());
		gwUriInfo.setExpand(new ArrayList<>());
		gwUriInfo.setSelect(new ArrayList<>());
		
		response = readEntity(gwUriInfo, context);
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		// The result is copied into a new map, so adding expanded values does not change the map
		// held by the provider's response.
		resultMap.putAll(response.getResultEntity());

		// The tree is built from the original select and expand; only its first-level links are
		// handled here, deeper levels in getSingleNavigationPathResult.
		ExpandSelectTreeNode expandSelectTreeNode = UriParser.createExpandSelectTree(uriInfo.getSelect(), uriInfo.getExpand());
		Map<String, ExpandSelectTreeNode> links = expandSelectTreeNode.getLinks();
		// Keys for the navigation reads come from the read result, interpreted with the type of
		// the request's target entity set.
		EdmEntitySet entitySet = uriInfo.getTargetEntitySet();
		for (Map.Entry<String, ExpandSelectTreeNode> expandNodeEntry : links.entrySet()) {
			Object singleResult = getSingleNavigationPathResult(expandNodeEntry, entitySet, resultMap, (UriInfo) uriInfo, context);
			// Each expanded value is stored under its navigation property name: a map for a single
			// target, a list of maps for many.
			resultMap.put(expandNodeEntry.getKey(), singleResult);
		}
		
		// The new response carries only the combined entity; no other field of the provider's
		// response is copied.
		BaseDataProviderResponse baseResponse = new BaseDataProviderResponse();
		baseResponse.setResultEntity(resultMap);
		return baseResponse;
	}
	
	/**
	 * Reads the targets of one navigation property of one source entity, recursively fills their
	 * own expanded links, and returns either one entity map or a list of them.
	 */
	private Object getSingleNavigationPathResult(Map.Entry<String, ExpandSelectTreeNode> expandSelectTreeNode, 
												 EdmEntitySet entitySet, 
												 Map<String, Object> sourceValues,
												 UriInfo originUriInfo,
												 ODataContext context) throws ODataException {
		// The source is addressed by all key properties of its set's type, taken from the values
		// already read.
		List<KeyPredicate> keyPredicates = getKeyPredicates(entitySet.getEntityType(), sourceValues);
		// The expand key must name a navigation property of the source type, otherwise the cast
		// fails.
		EdmNavigationProperty navigationProperty = (EdmNavigationProperty) entitySet.getEntityType().getProperty(expandSelectTreeNode.getKey());
		EdmEntitySet targetEntitySet = entitySet.getRelatedEntitySet(navigationProperty);
		List<NavigationSegment> navigationSegments = new ArrayList<NavigationSegment>();
		// One segment with no key predicates, so the read covers every target of the navigation;
		// it goes through readEntity or readEntitySet on this instance, which also resolves a
		// cross-service association.
		GWNavigationSegment navigationSegment = new GWNavigationSegment(navigationProperty, targetEntitySet, new ArrayList<KeyPredicate>());
		navigationSegments.add(navigationSegment);
		
		GWUriInfo gwUriInfo = new GWUriInfo(originUriInfo, 
				                            entitySet, 
				                            keyPredicates, 
				                            navigationSegments, 
				                            null);		
		// The target set is set on the new URI info explicitly, and expand and select are cleared
		// so that only the navigation targets are read.
		gwUriInfo.setTargetEntitySet(targetEntitySet);
		gwUriInfo.setExpand(new ArrayList<>());
		gwUriInfo.setSelect(new ArrayList<>());
		
		IDataProviderResponse providerResponse = null;
		List<Map<String, Object>> targetEntitySetValues = null;
		Map<String, Object> targetEntityValues = null;
		
		// Multiplicity MANY reads a set, in key-to-any mode; 0..1 and 1 read one entity. A single
		// target's map is copied before nested values are added, while set results are changed in
		// place.
		if (navigationProperty.getMultiplicity().equals(EdmMultiplicity.MANY)) {
			providerResponse = this.readEntitySet(gwUriInfo, context);
			targetEntitySetValues = providerResponse.getResultEntities();
		} else {
			providerResponse = this.readEntity(gwUriInfo, context);
			targetEntityValues = new HashMap<String, Object>();
			targetEntityValues.putAll(providerResponse.getResultEntity());
		}
				
		Map<String, ExpandSelectTreeNode> links = expandSelectTreeNode.getValue().getLinks();
		for (Map.Entry<String, ExpandSelectTreeNode> expandNodeEntry : links.entrySet()) {
			// After the read only one of the two holders is non-null, so nested links go either
			// into the single map or into every map of the list.
			if (targetEntityValues != null) {
				Object singleResult = getSingleNavigationPathResult(expandNodeEntry, targetEntitySet, targetEntityValues, originUriInfo, context);
				targetEntityValues.put(expandNodeEntry.getKey(), singleResult);
			} 
			else if (targetEntitySetValues != null) {
				// Each list element gets its own nested read, so n targets with one nested link
				// cause n further reads.
				for (Map<String, Object> targetEntitySetValue : targetEntitySetValues) {
					Object singleResult = getSingleNavigationPathResult(expandNodeEntry, targetEntitySet, targetEntitySetValue, originUriInfo, context);
					targetEntitySetValue.put(expandNodeEntry.getKey(), singleResult);
				}
			}
		}
		
		// The result is a map for single-valued and a list for many-valued navigation, hence the
		// Object return type.
		if (targetEntityValues != null) {
			return targetEntityValues;
		} else {
			return targetEntitySetValues;
		}
	}
	
	/**
	 * Builds a predicate for every key property in declaration order, formatting each value with
	 * its simple type in default literal form, for example an Int32 value 5 as 5; the cast
	 * requires key properties to have simple types.
	 */
	private List<KeyPredicate> getKeyPredicates(EdmEntityType entityType, Map<String, Object> result) throws EdmException {
		List<KeyPredicate> keyPredicates = new ArrayList<KeyPredicate>();
		for (EdmProperty keyProperty : entityType.getKeyProperties()) {
			Object value = result.get(keyProperty.getName());
			EdmSimpleType edmSimpleType = (EdmSimpleType) keyProperty.getType();
			String literal = edmSimpleType.valueToString(value, EdmLiteralKind.DEFAULT, keyProperty.getFacets());
			keyPredicates.add(new GWKeyPredicate(literal, keyProperty));
		}
		return keyPredicates;
	}
	
	/**
	 * Like getKeyPredicates, but for the named properties in the given order, which need not be
	 * keys; the predicates refer to source properties and only their literals are used afterwards.
	 */
	private List<KeyPredicate> getPropertyValuesAsKeyPredicates(EdmEntityType  entityType, 
            													Map<String, Object> result,
            													List<String> propertyNames)  throws EdmException {

		List<KeyPredicate> keyPredicates = new ArrayList<KeyPredicate>();
		
		for (String property : propertyNames) {
			Object value = result.get(property);
			// The cast requires each name to denote a simple property of the type.
			EdmProperty entityProperty = (EdmProperty) entityType.getProperty(property);
			EdmSimpleType edmSimpleType = (EdmSimpleType) entityProperty.getType();
			String literal = edmSimpleType.valueToString(value, EdmLiteralKind.DEFAULT, entityProperty.getFacets());
			keyPredicates.add(new GWKeyPredicate(literal, entityProperty));
		}

		return keyPredicates;
	}
	
	@Override
	public IDataProviderResponse readExpandedEntitySet(GetEntitySetUriInfo uriInfo, ODataContext context) throws ODataException {
		IDataProviderResponse response;
		// Expand and select are cleared for the base read, as in readExpandedEntity.
		GWUriInfo gwUriInfo = new GWUriInfo((UriInfo) uriInfo, uriInfo.getStartEntitySet(),
                uriInfo.getKeyPredicates(), uriInfo.getNavigationSegments(), uriInfo.getFilter());
		gwUriInfo.setExpand(new ArrayList<>());
		gwUriInfo.setSelect(new ArrayList<>());
		
		response = readEntitySet(gwUriInfo, context);
		ArrayList<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		
		ExpandSelectTreeNode expandSelectTreeNode = UriParser.createExpandSelectTree(uriInfo.getSelect(),
				                                                                     uriInfo.getExpand());
		// The expand tree is built once and applied to each read entity.
		Map<String, ExpandSelectTreeNode> links = expandSelectTreeNode.getLinks();
		
		// Results keep the order of the provider's result list; each entity map is copied before
		// expanded values are added.
		for (Map<String, Object> responseEntity : response.getResultEntities()) {
			HashMap<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.putAll(responseEntity);
			EdmEntitySet entitySet = uriInfo.getTargetEntitySet();
			// Keys come from the target set's type, so each entity can be addressed on its own.
			List<KeyPredicate> keyPredicates = getKeyPredicates(entitySet.getEntityType(), resultMap);
			// This per-entity URI info, with the original segments and filter but the entity's own
			// keys, becomes the base for that entity's navigation reads.
			GWUriInfo singleUriInfo = new GWUriInfo((UriInfo) uriInfo, uriInfo.getStartEntitySet(), keyPredicates,
                    uriInfo.getNavigationSegments(), uriInfo.getFilter());
				
			for (Map.Entry<String, ExpandSelectTreeNode> expandNodeEntry : links.entrySet()) {

				Object singleResult = getSingleNavigationPathResult(expandNodeEntry, entitySet, resultMap, singleUriInfo, context);
				resultMap.put(expandNodeEntry.getKey(), singleResult);
			}						
			
			resultList.add(resultMap);
		}
		
		BaseDataProviderResponse baseResponse = new BaseDataProviderResponse();
		// Only the result list is set on the new response; no count is carried over.
		baseResponse.setResultEntities(resultList);
		return baseResponse;
	}
	
	@Override
	public List<IBatchResult> executeBatch(List<IBatchTask> batchTasks, ODataContext context) throws ODataException {
		List<IBatchResult> result = new ArrayList<IBatchResult>();

		// Tasks are handled in order and yield one BatchResult each, in the same order.
		for (IBatchTask batchTask : batchTasks) {
			BatchResult batchResult = new BatchResult();
			List<IRequest> requests = batchTask.getRequests();
			List<Integer> referencingRequestsData = batchTask.getReferencingRequestsData();
            // A change set with more than one request runs through executeChangeSet; any other
            // task has its first request executed alone, so each task needs at least one request.
            if (batchTask.isChangeSet() && requests.size() > 1) {
            	List<IDataProviderResponse> responses = executeChangeSet(requests, context, referencingRequestsData);
            	for (IDataProviderResponse response : responses) {
            		batchResult.addResponse(response);
            	}
            } else {
            	// executeOperation takes the context from the request's own parameter, not from
            	// the argument of executeBatch.
            	batchResult.addResponse(executeOperation(requests.get(0)));
            }
            result.add(batchResult);
		}

		return result;
	}

	@Override
	public List<IDataProviderResponse> executeChangeSet(List<IRequest> requests, ODataContext context, List<Integer> referencingRequestsData) throws ODataException {
		List<IDataProviderResponse> result = new ArrayList<IDataProviderResponse>();

		for (IRequest request : requests) {
			result.add(executeOperation(request));
		}
		
		return result;
	}

	/**
	 * Dispatches one batch request to the matching operation on this instance, so batch requests
	 * get the same cross-service resolution and routing as direct calls.
	 */
	private IDataProviderResponse executeOperation(IRequest request) {
		IParameter parameter = request.getParameter();
		ODataContext context = parameter.getContext();
		try {
			// Each case casts the parameter to the interface for its method; a parameter of
			// another type throws ClassCastException, which is not caught here.
			switch (request.getMethod()) {
			case COUNT_ENTITY_LINKS:
				ICountEntityLinksParameter countEntityLinksParameter = (ICountEntityLinksParameter) parameter;
				return this.countEntityLinks(countEntityLinksParameter.getUriInfo(), context);

			case COUNT_ENTITY_SET:
				ICountEntitySetParameter countEntitySetParameter = (ICountEntitySetParameter) parameter;
				return this.countEntitySet(countEntitySetParameter.getUriInfo(), context);

			case CREATE_ENTITY:
				ICreateEntityParameter createEntityParameter = (ICreateEntityParameter) parameter;
				return this.createEntity(createEntityParameter.getUriInfo(), createEntityParameter.getEntry(), createEntityParameter.getRequestContentType(), createEntityParameter.getProviderPropertiesBuilder(), context);

			case CREATE_ENTITY_LINK:
				ICreateEntityLinkParameter createEntityLinkParameter = (ICreateEntityLinkParameter) parameter;
				return this.createEntityLink(createEntityLinkParameter.getUriInfo(), createEntityLinkParameter.getContent(), createEntityLinkParameter.getRequestContentType(), context);

			case CREATE_ENTITY_MEDIA:
				ICreateEntityMediaParameter createEntityMediaParameter = (ICreateEntityMediaParameter) parameter;
				return this.createEntityMedia(createEntityMediaParameter.getUriInfo(), createEntityMediaParameter.getContent(), createEntityMediaParameter.getRequestContentType(), createEntityMediaParameter.getSlugValue(), context);

			case DELETE_ENTITY:
				IDeleteEntityParameter deleteEntityParameter = (IDeleteEntityParameter) parameter;
				return this.deleteEntity(deleteEntityParameter.getUriInfo(), context);

			case DELETE_ENTITY_LINK:
				IDeleteEntityLinkParameter deleteEntityLinkParameter = (IDeleteEntityLinkParameter) parameter;
				return this.deleteEntityLink(deleteEntityLinkParameter.getUriInfo(), context);

			case DELETE_ENTITY_MEDIA:
				IDeleteEntityMediaParameter deleteEntityMediaParameter = (IDeleteEntityMediaParameter) parameter;
				return this.deleteEntityMedia(deleteEntityMediaParameter.getUriInfo(), context);

			case DELETE_ENTITY_SIMPLE_PROPERTY_VALUE:
				IDeleteEntitySimplePropertyValueParameter deleteEntitySimplePropertyValueParameter = (IDeleteEntitySimplePropertyValueParameter) parameter;
				return this.deleteEntitySimplePropertyValue(deleteEntitySimplePropertyValueParameter.getUriInfo(), context);

			case EXECUTE_FUNCTION_IMPORT:
				IExecuteFunctionImportParameter executeFunctionImportParameter = (IExecuteFunctionImportParameter) parameter;
				return this.executeFunctionImport(executeFunctionImportParameter.getUriInfo(), context);

			case EXISTS_ENTITY:
				IExistsEntityParameter existsEntityParameter = (IExistsEntityParameter) parameter;
				return this.existsEntity(existsEntityParameter.getUriInfo(), context);

			case EXISTS_ENTITY_LINK:
				IExistsEntityLinkParameter existsEntityLinkParameter = (IExistsEntityLinkParameter) parameter;
				return this.existsEntityLink(existsEntityLinkParameter.getUriInfo(), context);

			case READ_ENTITY:
				IReadEntityParameter readEntityParameter = (IReadEntityParameter) parameter;
				return this.readEntity(readEntityParameter.getUriInfo(), context);

			case READ_ENTITY_COMPLEX_PROPERTY:
				IReadEntityComplexPropertyParameter readEntityComplexPropertyParameter = (IReadEntityComplexPropertyParameter) parameter;
				return this.readEntityComplexProperty(readEntityComplexPropertyParameter.getUriInfo(), context);

			case READ_ENTITY_LINK:
				IReadEntityLinkParameter readEntityLinkParameter = (IReadEntityLinkParameter) parameter;
				return this.readEntityLink(readEntityLinkParameter.getUriInfo(), context);

			case READ_ENTITY_LINKS:
				IReadEntityLinksParameter readEntityLinksParameter = (IReadEntityLinksParameter) parameter;
				return this.readEntityLinks(readEntityLinksParameter.getUriInfo(), context);

			case READ_ENTITY_MEDIA:
				IReadEntityMediaParameter readEntityMediaParameter = (IReadEntityMediaParameter) parameter;
				return this.readEntityMedia(readEntityMediaParameter.getUriInfo(), context);

			case READ_ENTITY_SET:
				IReadEntitySetParameter readEntitySetParameter = (IReadEntitySetParameter) parameter;
				return this.readEntitySet(readEntitySetParameter.getUriInfo(), context);

			case READ_ENTITY_SIMPLE_PROPERTY:
				IReadEntitySimplePropertyParameter readEntitySimplePropertyParameter = (IReadEntitySimplePropertyParameter) parameter;
				return this.readEntitySimpleProperty(readEntitySimplePropertyParameter.getUriInfo(), context);

			case READ_EXPANDED_ENTITY:
				IReadExpandedEntityParameter readExpandedEntityParameter = (IReadExpandedEntityParameter) parameter;
				return this.readExpandedEntity(readExpandedEntityParameter.getUriInfo(), context);

			case READ_EXPANDED_ENTITY_SET:
				IReadExpandedEntitySetParameter readExpandedEntitySetParameter = (IReadExpandedEntitySetParameter) parameter;
				return this.readExpandedEntitySet(readExpandedEntitySetParameter.getUriInfo(), context);

			case UPDATE_ENTITY:
				IUpdateEntityParameter updateEntityParameter = (IUpdateEntityParameter) parameter;
				return this.updateEntity(updateEntityParameter.getUriInfo(), updateEntityParameter.getContent(), updateEntityParameter.getRequestContentType(), updateEntityParameter.getMerge(), context);

			case UPDATE_ENTITY_COMPLEX_PROPERTY:
				IUpdateEntityComplexPropertyParameter updateEntityComplexPropertyParameter = (IUpdateEntityComplexPropertyParameter) parameter;
				return this.updateEntityComplexProperty(updateEntityComplexPropertyParameter.getUriInfo(), updateEntityComplexPropertyParameter.getContent(), updateEntityComplexPropertyParameter.getRequestContentType(),  updateEntityComplexPropertyParameter.getMerge(), context);

			case UPDATE_ENTITY_LINK:
				IUpdateEntityLinkParameter updateEntityLinkParameter = (IUpdateEntityLinkParameter) parameter;
				return this.updateEntityLink(updateEntityLinkParameter.getUriInfo(), updateEntityLinkParameter.getContent(), updateEntityLinkParameter.getRequestContentType(), context);

			case UPDATE_ENTITY_MEDIA:
				IUpdateEntityMediaParameter updateEntityMediaParameter = (IUpdateEntityMediaParameter) parameter;
				return this.updateEntityMedia(updateEntityMediaParameter.getUriInfo(), updateEntityMediaParameter.getContent(), updateEntityMediaParameter.getRequestContentType(), context);

			case UPDATE_ENTITY_SIMPLE_PROPERTY:
				IUpdateEntitySimplePropertyParameter updateEntitySimplePropertyParameter = (IUpdateEntitySimplePropertyParameter) parameter;
				return this.updateEntitySimpleProperty(updateEntitySimplePropertyParameter.getUriInfo(), updateEntitySimplePropertyParameter.getContent(), updateEntitySimplePropertyParameter.getRequestContentType(), context);

			case UPDATE_ENTITY_SIMPLE_PROPERTY_VALUE:
				IUpdateEntitySimplePropertyValueParameter updateEntitySimplePropertyValueParameter = (IUpdateEntitySimplePropertyValueParameter) parameter;
				return this.updateEntitySimplePropertyValue(updateEntitySimplePropertyValueParameter.getUriInfo(), updateEntitySimplePropertyValueParameter.getContent(), updateEntitySimplePropertyValueParameter.getRequestContentType(), context);

			// Methods without a case end here; ODataNotImplementedException is an ODataException,
			// so it is caught below and returned like any other failure.
			default:
				throw new ODataNotImplementedException();
			}
		} catch (ODataException e) {
			// Failures become a response carrying the exception instead of propagating, so one
			// failing request does not abort the batch; other exception types still propagate.
			BaseDataProviderResponse response = new BaseDataProviderResponse();
			response.setException(e);
			return response;
		}
	}

	@Override
	public Map<String, Object> getTypeMapping(final UriInfo uriInfo, final EntityProviderReadProperties readProperties, final EdmNavigationProperty navigationProperty) throws ODataException {
		// The read properties and navigation property do not affect the result; the empty map from
		// getTimestampProperty is returned.
		return getTimestampProperty(uriInfo);
	}
}
