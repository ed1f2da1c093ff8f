/*
 * Defers a DataProvider call so that an extension can run around it. prepareFor stores the
 * extension holder and returns a proxy; calling a DataProvider method on that proxy only records
 * the method and its arguments and returns null. process then invokes the extension method with a
 * context built on this wrapper, and proceed replays the recorded call on the real provider. The
 * recorded arguments also supply the deserializer result, URI info and request that the getters
 * expose.
 */
package com.sap.gateway.v4.rt.core.extensions;

import com.sap.gateway.v4.rt.api.DataProvider;
import com.sap.gateway.v4.rt.api.DataSourceParams;
import com.sap.gateway.v4.rt.api.extensions.DataProviderResult;
import com.sap.gateway.v4.rt.api.extensions.ExtensionException;
import com.sap.gateway.v4.rt.api.extensions.ExtensionHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.apache.olingo.commons.api.ex.ODataRuntimeException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.deserializer.DeserializerResult;
import org.apache.olingo.server.api.uri.UriInfo;

public class ExtensionWrappedDataProvider<T extends DataProvider> implements ExtensionWrapped<T> {
	/**
	 * Holds the state shared between recording and replay; one wrapper keeps one recorded call,
	 * and a new proxy call overwrites it.
	 */
	private final DataProviderInvocationHandler<T> handler;
	private final T proxyDataProvider;

	private ExtensionHolder extensionHolder;

	@Override
	public DataProviderResult proceed() throws ExtensionException {
		return new DataProviderResultImpl(this.handler.process());
	}
	
	public DeserializerResult getDeserializerResult() {
		return this.handler.getDeserializerResult();
	}

	
	public UriInfo getUriInfo() {
		return this.handler.getUriInfo();
	}

	private static class DataProviderInvocationHandler<T> implements InvocationHandler {
		private final T wrappedInstance;
		private Method invokeMethod;
		private Object[] invokeParameters;
		private DeserializerResult deserializerResult;
		private UriInfo uriInfo;
		private ODataRequest request;
		
		public DataProviderInvocationHandler(T wrapped) {
			this.wrappedInstance = wrapped;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Calls to Object methods such as toString or equals also arrive here, with Object as
			// the declaring class, so they throw instead of being recorded.
			if (DataProvider.class.isAssignableFrom(method.getDeclaringClass())) {
				this.invokeMethod = method;
				// Methods without parameters pass null args, which become an empty array so that
				// replay and getFirstParameter can iterate over them.
				this.invokeParameters = args == null ? new Object[0] : Arrays.copyOf(args, args.length);
				this.deserializerResult = getFirstParameter(DeserializerResult.class);
				this.uriInfo = getFirstParameter(UriInfo.class);
				this.request = getFirstParameter(ODataRequest.class);
				// suppress execution of method
				return null;
			}
			throw new ODataRuntimeException("Invalid class '" + 
					method.getDeclaringClass() +"' can not wrapped for data provider access.");
		}

		/**
		 * Requires a prior call on the proxy. Reflective failures, including exceptions thrown by
		 * the provider method itself, are wrapped in ExtensionException.
		 */
		Object process() throws ExtensionException {
			try {
				return this.invokeMethod.invoke(this.wrappedInstance, this.invokeParameters);
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new ExtensionException(e);
			}
		}
		T getWrappedInstance() {
			return this.wrappedInstance;
		}
		<P> P getFirstParameter(Class<P> parameterClass) {
			for (Object parameter : this.invokeParameters) {
				if (parameter != null && parameterClass.isAssignableFrom(parameter.getClass())) {
					return parameterClass.cast(parameter);
				}
			}
			return null;
		}
		private DeserializerResult getDeserializerResult() {
			return this.deserializerResult;
		}

		private UriInfo getUriInfo() {
			return this.uriInfo;
		}

		private ODataRequest getODataRequest() {
			return this.request;
		}
	}

	ExtensionWrappedDataProvider(T dataProvider, Class<T> dataProviderInterface) {
		handler = new DataProviderInvocationHandler<T>(dataProvider);
		// The proxy implements only the given interface and is defined through the provider's own
		// class loader.
		Object proxyInstance = Proxy.newProxyInstance(dataProvider.getClass().getClassLoader(), new Class[] { dataProviderInterface }, handler);
		this.proxyDataProvider = dataProviderInterface.cast(proxyInstance);		
	}


	@Override
	public T prepareFor(ExtensionHolder holder) {
		this.extensionHolder = holder;
		return this.proxyDataProvider;
	}

	@Override
	public UriInfo getProcessUriInfo() {
		// Scans the recorded arguments again, so it matches the value cached for getUriInfo.
		return this.handler.getFirstParameter(UriInfo.class);
	}

	@Override
	public ExtensionHolder getExtensionHolder() {
		return extensionHolder;
	}

	/**
	 * Requires prepareFor first so that the holder is set. The wall-clock time of the extension
	 * method call is added under "ext" in milliseconds when the provider keeps statistics. The
	 * returned value comes from the context, not from the extension method.
	 */
	DataProviderResult process() throws InvocationTargetException, IllegalAccessException  {
		Object instance = this.extensionHolder.getInstance();
		Method method = this.extensionHolder.getMethod();
		
		BasicDataProviderExtensionContext context = new BasicDataProviderExtensionContext(this);
		long extStartTime = System.currentTimeMillis();
		method.invoke(instance, context);
		if(this.handler.wrappedInstance.getStatistics() != null) {
			this.handler.wrappedInstance.getStatistics().addTimings("ext",System.currentTimeMillis() - extStartTime);
		}
		return context.getPerformDefaultResult();
	}

	@Override
	public DataSourceParams getDSParams() {
		return this.handler.getWrappedInstance().getDSParams();
	}

	@Override
	public ODataRequest getODataRequest() {
		return this.handler.getODataRequest();
	}
}
