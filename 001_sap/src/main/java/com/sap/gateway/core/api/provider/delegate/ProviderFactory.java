package com.sap.gateway.core.api.provider.delegate;

import com.sap.gateway.core.api.exception.ErrorContext;
import com.sap.gateway.core.api.exception.TechnicalException;
import com.sap.gateway.core.api.provider.data.BaseDataProvider;
import com.sap.gateway.core.api.provider.data.GenericODataProcessor;
import com.sap.gateway.core.api.provider.data.IDataProvider;
import com.sap.gateway.core.api.provider.model.AbstractModelProvider;
import com.sap.gateway.core.api.provider.model.CacheModelProvider;
import com.sap.gateway.core.api.srvrepo.IServiceInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.olingo.odata2.api.edm.provider.EdmProvider;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.processor.ODataSingleProcessor;

/**
 * Creates the model providers, data providers and processors of the services. The hosting
 * platform hands in, per service namespace, name and version, how its model provider and its data
 * provider are created.
 */
public class ProviderFactory {
	private static final Map<String, Function<ODataContext, EdmProvider>> modelProviders = new ConcurrentHashMap<String, Function<ODataContext, EdmProvider>>();
	private static final Map<String, Supplier<IDataProvider>>             dataProviders  = new ConcurrentHashMap<String, Supplier<IDataProvider>>();

	public static void setModelProvider(String namespace, String serviceName, int version,
			Function<ODataContext, EdmProvider> modelProvider) {
		modelProviders.put(getServiceKey(namespace, serviceName, version), modelProvider);
	}

	public static void setDataProvider(String namespace, String serviceName, int version,
			Supplier<IDataProvider> dataProvider) {
		dataProviders.put(getServiceKey(namespace, serviceName, version), dataProvider);
	}

	/**
	 * @return a new model provider of the service
	 * @throws TechnicalException if the service has no model provider
	 */
	public static EdmProvider getModelProvider(String namespace, String serviceName, int version, ODataContext context)
			throws TechnicalException {
		String serviceKey = getServiceKey(namespace, serviceName, version);
		Function<ODataContext, EdmProvider> modelProvider = modelProviders.get(serviceKey);
		if (modelProvider == null) {
			ErrorContext errorContext = new ErrorContext();
			errorContext.setMessage("no model provider for service " + serviceKey);
			throw new TechnicalException(errorContext);
		}
		return modelProvider.apply(context);
	}

	/**
	 * @return the model provider of the service, whose model provider must be an AbstractModelProvider,
	 *         behind the metadata cache
	 */
	public static EdmProvider getEdmModelProvider(String namespace, String serviceName, int version,
			ODataContext context, IServiceInfo service) throws ODataException {
		return new CacheModelProvider(
				(AbstractModelProvider) getModelProvider(namespace, serviceName, version, context), service, context);
	}

	/**
	 * @return a new data provider of the service, or null if it has none
	 */
	public static IDataProvider getDataProvider(String namespace, String serviceName, int version) {
		Supplier<IDataProvider> dataProvider = dataProviders.get(getServiceKey(namespace, serviceName, version));
		return dataProvider == null ? null : dataProvider.get();
	}

	/**
	 * @param dataProvider the data provider to use; if null, the service's own, and for a service
	 *                     without one a BaseDataProvider that routes to the services it includes
	 */
	public static ODataSingleProcessor getODataSingleProcessor(IServiceInfo service, IDataProvider dataProvider) {
		if (dataProvider == null) {
			dataProvider = getDataProvider(service.getNamespace(), service.getServiceName(), service.getVersion());
		}
		return new GenericODataProcessor(service, dataProvider == null ? new BaseDataProvider(service) : dataProvider);
	}

	/**
	 * The processor of a request for a spreadsheet ($format=xlsx or the spreadsheet media type); no
	 * spreadsheet writer exists, so it is the service's usual processor, and its content negotiation
	 * refuses the format.
	 */
	public static ODataSingleProcessor getODataSingleProcessorForXLSX(IServiceInfo service, IDataProvider dataProvider,
			String content) {
		return getODataSingleProcessor(service, dataProvider);
	}

	private static String getServiceKey(String namespace, String serviceName, int version) {
		return namespace + "~" + serviceName + "~" + version;
	}
}
