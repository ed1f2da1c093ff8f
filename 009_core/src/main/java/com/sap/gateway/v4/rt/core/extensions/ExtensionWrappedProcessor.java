/*
 * Defers an Olingo processor call so that an extension method can run in its place. The
 * constructor builds a proxy over the processor's interfaces whose handler records any Processor
 * method call with its arguments instead of running it. process invokes the stored extension with
 * a batch or basic context built on this wrapper, and proceed replays the recorded call on the
 * real processor. The getters read the request, response, URI info and content types from the
 * recorded arguments, while data source parameters come from the separately supplied data
 * provider.
 */
package com.sap.gateway.v4.rt.core.extensions;

import com.sap.gateway.v4.rt.api.DataProvider;
import com.sap.gateway.v4.rt.api.DataSourceParams;
import com.sap.gateway.v4.rt.api.extensions.BatchExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.ExtensionException;
import com.sap.gateway.v4.rt.api.extensions.ExtensionHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.olingo.commons.api.ex.ODataRuntimeException;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.processor.Processor;
import org.apache.olingo.server.api.uri.UriInfo;

public class ExtensionWrappedProcessor<T extends Processor> implements ExtensionWrapped<T> {
	private final ProcessorInvocationHandler<T> handler;
	private final DataProvider dataProvider;
	private final T proxyProcessor;

	private ExtensionHolder extensionHolder;

	@Override
	public Object proceed() throws ExtensionException {
		return this.handler.process();
	}

	private static class ProcessorInvocationHandler<T> implements InvocationHandler {
		private final T wrappedInstance;
		private Method invokeMethod;
		private Object[] invokeParameters;

		public ProcessorInvocationHandler(T wrapped) {
			this.wrappedInstance = wrapped;
		}

		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args) 
				throws Throwable {
			if (Processor.class.isAssignableFrom(method.getDeclaringClass())) {
				this.invokeMethod = method;
				// Copies the argument array, so later changes to the caller's array do not alter
				// the replay arguments.
				this.invokeParameters = Arrays.copyOf(args, args.length);
				// suppress execution of method
				return null;
			}
			throw new ODataRuntimeException("Invalid class '" + 
					method.getDeclaringClass() +"' can not wrapped for extension processing.");
		}

		/**
		 * Replays the call on the real processor; an exception thrown there arrives as
		 * InvocationTargetException and is wrapped in ExtensionException.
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
		<P> List<P> getParameters(Class<P> parameterClass) {
			List<P> parameters = new ArrayList<>();
			for (Object parameter : this.invokeParameters) {
				if (parameter != null && parameterClass == parameter.getClass()) {
					parameters.add(parameterClass.cast(parameter));
				}
			}
			return parameters;
		}
	}

	public ExtensionWrappedProcessor(T processor, Class<T> processorInterface, 
			DataProvider dataProvider) {
		
		// getInterfaces lists only interfaces declared directly by the processor's class, not
		// those of its superclasses; processorInterface must be one of them or a super-interface
		// of one, or the cast throws ClassCastException.
		Class<? extends Processor> aClass = processor.getClass();
		Class<?>[] interfaces = aClass.getInterfaces();
		handler = new ProcessorInvocationHandler<T>(processor);
		Object proxyInstance = Proxy.newProxyInstance(aClass.getClassLoader(), interfaces, handler);
		this.proxyProcessor = processorInterface.cast(proxyInstance);		
		this.dataProvider = dataProvider;		
	}


	@Override
	public T prepareFor(ExtensionHolder holder) {
		this.extensionHolder = holder;
		return this.proxyProcessor;
	}

	@Override
	public ODataRequest getODataRequest() {
		return this.handler.getFirstParameter(ODataRequest.class);
	}	
	
	public ODataResponse getODataResponse() {
		return this.handler.getFirstParameter(ODataResponse.class);
	}
	
	@Override
	public UriInfo getProcessUriInfo() {
		return this.handler.getFirstParameter(UriInfo.class);
	}
	
	/**
	 * Zero, or more than two, ContentType arguments give null.
	 */
	public ContentType getResponseContentType() {
		List<ContentType> contentTypes = this.handler.getParameters(ContentType.class);
		if (contentTypes.size() == 2) {
			// request and response content type, the second one is the response
			return contentTypes.get(1);
		} else if (contentTypes.size() == 1) {
			// response content type only
			return contentTypes.get(0);
		} else {
			return null;
		}
		
	}
	
	/**
	 * Only a call with exactly two ContentType arguments has a request format; any other count
	 * gives null.
	 */
	public ContentType getRequestContentType() {
		List<ContentType> contentTypes = this.handler.getParameters(ContentType.class);
		if (contentTypes.size() == 2) {
			// request content type
			return contentTypes.get(0);
		} else {
			return null;
		}
	}
	
	@Override
	public ExtensionHolder getExtensionHolder() {
		return extensionHolder;
	}

	/**
	 * Batch and change-set holders get a BatchExtensionContextImpl, and the result is the
	 * change-set response part read from the context after the call; any return value of the
	 * extension method is dropped. Other holders get a basic context, and the method's return
	 * value is passed on, which Method.invoke makes null for the void methods the registry
	 * accepts.
	 */
	Object process() throws InvocationTargetException, IllegalAccessException  {
		Object instance = this.extensionHolder.getInstance();
		Method method = this.extensionHolder.getMethod();
		Object obj = null;
		if (this.extensionHolder.getType() == ExtensionHolder.ExtensionType.BATCH || 
				this.extensionHolder.getType() == ExtensionHolder.ExtensionType.BATCH_CHANGESET) {
			BatchExtensionContext context = new BatchExtensionContextImpl(this);
			method.invoke(instance, context);
			return context.getChangesetResponsePart();
		} else {
			BasicProcessorExtensionContext context = new BasicProcessorExtensionContext(this);
			obj = method.invoke(instance, context);
			
		}
		return obj;
	}

	/**
	 * The unproxied processor; calls on it run directly, without recording.
	 */
	public T getOlingoProcessor() {
		return this.handler.getWrappedInstance();
	}

	@Override
	public DataSourceParams getDSParams() {
		// Comes from the data provider given to the constructor, not from the processor.
		return this.dataProvider.getDSParams();
	}
}
