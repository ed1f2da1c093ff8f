/*
 * Builds the OData service for each request in an Olingo OData 2 runtime. The gateway service is
 * looked up by the namespace, name and version taken from the request path. The ODataContext is
 * then filled with origin, statistics, authorization and web-caching values copied from the
 * servlet request. Only after that is the context handed to ProviderFactory to create the EDM
 * provider and processor. A spreadsheet processor replaces the normal one when the Accept header
 * or the URI asks for xlsx. The factory also returns its own error and debug callbacks to the
 * runtime.
 */
package com.sap.gateway.core.odata4sap;

import com.sap.gateway.core.api.exception.IGWServiceException;
import com.sap.gateway.core.api.exception.TechnicalException;
import com.sap.gateway.core.api.logging.GatewayLogMessage;
import com.sap.gateway.core.api.logging.GatewayLogger;
import com.sap.gateway.core.api.logging.IGatewayLogger;
import com.sap.gateway.core.api.provider.delegate.ProviderFactory;
import com.sap.gateway.core.api.srvrepo.IServiceInfo;
import com.sap.gateway.core.api.srvrepo.ServiceRepositoryProviderFacade;
import com.sap.gateway.core.api.texts.MessageService;
import com.sap.gateway.core.api.util.DestinationInfoUtil;
import com.sap.gateway.core.util.PathInfoExtractor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.olingo.odata2.api.ODataCallback;
import org.apache.olingo.odata2.api.ODataDebugCallback;
import org.apache.olingo.odata2.api.ODataService;
import org.apache.olingo.odata2.api.ODataServiceFactory;
import org.apache.olingo.odata2.api.commons.HttpStatusCodes;
import org.apache.olingo.odata2.api.edm.provider.EdmProvider;
import org.apache.olingo.odata2.api.exception.ODataBadRequestException;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.processor.ODataErrorCallback;
import org.apache.olingo.odata2.api.processor.ODataSingleProcessor;
import org.apache.olingo.odata2.api.uri.PathInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceFactory extends ODataServiceFactory {

	/**
	 * Two loggers: gwLogger records gateway error messages with service coordinates, and the SLF4J
	 * logger carries debug traces and stack traces.
	 */
	private static final IGatewayLogger gwLogger = GatewayLogger.getLogger(ServiceFactory.class);

	private static final Logger log = LoggerFactory.getLogger(ServiceFactory.class.getName());

	/**
	 * Context parameter keys: the servlet request and the PathInfo are read from the ODataContext
	 * under these names.
	 */
	private static final String HTTPREQOBJECT = "~httpRequestObject";
	private static final String PATHINFO = "~pathInfo";
	private static final String PASSPORT = "SAP-PASSPORT"; 
	private static final String XAUTHORIZATION = "X-Authorization";
	private static final String ESBSENDROLE = "ESBMessaging.send";
	private static final String ADMINISTRATOR = "Administrator";
	private static final String AUTHORIZATION = "Authorization";
	private static final String XHCIODP = "X-HCIODP-BACKEND";
	private static final String ALLOWCHALLENGE = "allowBackendChallengePropagation";
	private static final String BASIC = "Basic";
	private static final String IS_WEBCACHING_ENABLED = "isWebCachingEnabled";
	private static final String SAPBC = "sap-context-token";
	private static final String SAP_LANGUAGE = "sap-language";
	private static final String SAP_CLIENT = "sap-client";
	private static final String CACHE_CONTROL = "Cache-Control";
	private static final String NOCACHE = "no-cache";
	private static final String MAX_AGE = "max-age=31536000";
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	private static final String ACCEPT = "accept";
	private static final String ACCEPT_VALUE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	private static final String FORMAT_XLSX = "$format=xlsx";

	@Override
	public ODataService createService(ODataContext context) throws ODataException {
		if (log.isDebugEnabled()) {
			log.debug("ServiceFactory:createService(ODataContext context) START");
		}
		// The cast assumes a servlet-based deployment that put the HttpServletRequest into the
		// context under HTTPREQOBJECT.
		HttpServletRequest request = (HttpServletRequest) context.getParameter(HTTPREQOBJECT);
		PathInfoExtractor pathInfoExtractor = new PathInfoExtractor(getUriInfo(context));
		PathInfo pathInfo = null;

		// The lookup sits outside the try block, so its IGWServiceException (404 or 403) reaches
		// the runtime directly instead of being wrapped in the TechnicalException handler below.
		IServiceInfo gwService = getService(pathInfoExtractor);
		String namespace = gwService.getNamespace();
		String serviceName = gwService.getServiceName();
		int version = gwService.getVersion();
		boolean processSapstat = true;
		try {
			// Origin handling must run before any provider is built, because it may reject the
			// request or add origin parameters to the context.
			initializeContext(context, pathInfoExtractor, gwService);
			pathInfo = (PathInfo) context.getParameter(PATHINFO);

			// Hybrid requests skip sap statistics processing
			if (context.getParameter("HYBRID") != null) {
				String hybrid = (String) context.getParameter("HYBRID");
				if ("HYBRID".equals(hybrid)) {
					processSapstat = false;
				}
			}
			if (processSapstat) {
				setSapStatisticsDisplayOption(pathInfo, request, context);
				if (log.isDebugEnabled()) {
					log.debug("SHOWSAPSTATISTICS : " + (String) context.getParameter("showSapStatistics"));
				}
				setRequestStartTime(request, context);
				if (log.isDebugEnabled()) {
					log.debug("REQSTARTTIME : " + (Long) request.getAttribute("reqStartTime"));
				}
			}

			// Each entry has the form name=value, for example "Authorization=Basic abc==". Entries
			// may be null when no matching header was found.
			String[] headers = getHeaders(request);
			for (int i = 0; i < headers.length; i++) {
				if (headers[i] != null && !"".equals(headers[i])) {
					// A limit of 2 splits only at the first '=', so values that contain '=' (such
					// as Base64 padding) stay whole in headername[1].
					String[] headername = headers[i].split("=", 2);
					if (AUTHORIZATION.equalsIgnoreCase(headername[0])) {
						// Backend challenge propagation is copied to the context only when both
						// request attributes are present and the credential contains "Basic". The
						// Authorization value itself is stored in every case.
						if (request.getAttribute(ALLOWCHALLENGE) != null) {
							if (request.getAttribute(XHCIODP) != null) {
								String authHeader = headername[1];
								if (authHeader.contains(BASIC)) {
									context.setParameter(ALLOWCHALLENGE, (String) request.getAttribute(ALLOWCHALLENGE));
									context.setParameter(XHCIODP, (String) request.getAttribute(XHCIODP));
								}
							}
						}
						context.setParameter(AUTHORIZATION, headername[1]);
					}
					if (XAUTHORIZATION.equalsIgnoreCase(headername[0]))
						context.setParameter("X-Authorization", headername[1]);
				}
			}
			//if isWebCachingEnabled flag is present and its value is "true"
			if ((request.getAttribute(IS_WEBCACHING_ENABLED) != null) && ((String) request.getAttribute(IS_WEBCACHING_ENABLED)).equals(TRUE)) {
				setWebCachingParameters(request, context);
			}
			//if isWebCachingEnabled flag is present and its value is "false"
			else if ((request.getAttribute(IS_WEBCACHING_ENABLED) != null) && ((String) request.getAttribute(IS_WEBCACHING_ENABLED)).equals(FALSE)) {
				context.setParameter(IS_WEBCACHING_ENABLED, FALSE);
			}

			// The EDM provider receives the fully prepared context, so every parameter set above
			// is available to it.
			EdmProvider edmProvider = ProviderFactory.getEdmModelProvider(namespace, serviceName, version, context, gwService);
			String content = null;
			ODataSingleProcessor processor;
			// A non-null result means spreadsheet output was requested. It is the lowercased
			// Accept value or "xlsx", and it is passed to the xlsx processor.
			content =  getContentXLS(pathInfo,request);
			if(null != content){
				processor = ProviderFactory.getODataSingleProcessorForXLSX(gwService, null, content);
			} else {
				processor = ProviderFactory.getODataSingleProcessor(gwService, null);
			}
			if (log.isDebugEnabled()) {
				log.debug("ServiceFactory:createService(ODataContext context) END");
			}
			return createODataSingleProcessorService(edmProvider, processor);
		} catch (TechnicalException exp) {
			gwLogger.logErrors(GatewayLogMessage.CoreRtGetODataProcessorFailed, gwService.getServiceName(), gwService.getNamespace(), String.valueOf(gwService.getVersion()), exp.getMessage());
			throw new ODataException(exp);

		}
	}
	/**
	 * Initialise sap statistics based on hybrid/non-hybrid
	 */
	protected void initialiseSapStatistics(ODataContext context, PathInfo pathInfo, HttpServletRequest request) {
		// Applies the same hybrid check and statistics setup that createService performs inline,
		// for callers that hold a context and request.
		boolean processSapstat = true;
		if (context.getParameter("HYBRID") != null) {
			String hybrid = (String) context.getParameter("HYBRID");
			if ("HYBRID".equals(hybrid)) {
				processSapstat = false;
			}
		}
		if (processSapstat) {
			setSapStatisticsDisplayOption(pathInfo, request, context);
			if (log.isDebugEnabled()) {
				log.debug("SHOWSAPSTATISTICS : " + (String) context.getParameter("showSapStatistics"));
			}
			setRequestStartTime(request, context);
			if (log.isDebugEnabled()) {
				log.debug("REQSTARTTIME : " + (Long) request.getAttribute("reqStartTime"));
			}
		}
	}

	/**
	 * Returns the lowercased Accept header when it equals the spreadsheet MIME type, ignoring
	 * case. Otherwise returns "xlsx" when the lowercased URI contains "$format=xlsx", for example
	 * ".../Orders?$FORMAT=XLSX". Otherwise returns null.
	 */
	private String getContentXLS(PathInfo pathInfo, HttpServletRequest request) {
		String reqUri = pathInfo.getRequestUri().toString().toUpperCase();
		if (request.getHeader(ACCEPT) != null && ACCEPT_VALUE.equalsIgnoreCase(request.getHeader(ACCEPT).toLowerCase()))
			return request.getHeader(ACCEPT).toLowerCase();
		else if (reqUri != null && reqUri.toLowerCase().contains(FORMAT_XLSX))
			return "xlsx";
		return null;
	}
	
	// Method is used to get the Headers from the HttpServletRequest object.
	private String[] getHeaders(HttpServletRequest request) {
									// Starts as a three-element array of nulls, which is returned
									// unchanged when no Authorization or X-Authorization header
									// exists; the caller skips the null entries.
									String[] hdrs = null;
		StringBuilder headers = new StringBuilder();
		hdrs = new String[3];
		if (null != request.getHeaderNames()) {
			Enumeration<String> headerNames = request.getHeaderNames();
			while (headerNames.hasMoreElements()) {
				String headerName = headerNames.nextElement();
				// The passport header is only written to the debug log and is not added to the
				// result.
				if (PASSPORT.equalsIgnoreCase(headerName)) {
					if(log.isDebugEnabled()) {
					log.debug("PassportID is logged " + request.getHeader(PASSPORT));
					}
				}
				if (XAUTHORIZATION.equalsIgnoreCase(headerName))
					headers.append(headerName + "=" + request.getHeader(headerName)+ ";");
				if (AUTHORIZATION.equalsIgnoreCase(headerName))
					headers.append(headerName + "=" + request.getHeader(headerName)+ ";");
			}
			// Matching headers are joined as "name=value;" and split on ';'. For example, both
			// headers present yield two entries such as "Authorization=Basic x" and
			// "X-Authorization=y".
			if (headers.length() > 0)
				hdrs = headers.toString().split(";");
		}
		return hdrs;
	}

	/**
	 * Resolves the service from the path coordinates. Two outcomes throw: a 403 when the
	 * repository reports the inactive-service message, and a 404 when no service is found.
	 */
	private IServiceInfo getService(PathInfoExtractor pathInfoExtractor) throws IGWServiceException {
		IServiceInfo service = null;
		try {
			service = ServiceRepositoryProviderFacade.getService(pathInfoExtractor.getNamespace(), pathInfoExtractor.getServiceName(), pathInfoExtractor.getVersion());
		} catch (TechnicalException e) {
			gwLogger.logErrors(GatewayLogMessage.CoreRtGetServiceFailed, pathInfoExtractor.getServiceName(), pathInfoExtractor.getNamespace(), String.valueOf(pathInfoExtractor
					.getVersion()), e.getMessage());
			// The exception message is compared, ignoring case, with the localized inactive text.
			// Any other TechnicalException leaves service null, so it ends as a 404 below.
			if (MessageService.getMessage("ERROR_INACTIVE_SERVICE").equalsIgnoreCase(e.getMessage())) {
				throw new IGWServiceException(MessageService.getMessage("ERROR_INACTIVE_SERVICE_MESSAGE"), Locale.getDefault(), HttpStatusCodes.FORBIDDEN,
						"INACTIVE_SERVICE", e);
			}
		}

		if (service == null) {
			gwLogger.logErrors(GatewayLogMessage.CoreRtServiceUnavailable, pathInfoExtractor.getServiceName(), pathInfoExtractor.getNamespace(), String.valueOf(pathInfoExtractor
					.getVersion()));
			String message = MessageService.getMessage("SERVICE_NOT_FOUND", pathInfoExtractor.getNamespace(), pathInfoExtractor.getServiceName(), Integer.toString(pathInfoExtractor
					.getVersion()));
			IGWServiceException ex = new IGWServiceException(message, Locale.getDefault(), HttpStatusCodes.NOT_FOUND, "SERVICE_NOT_FOUND");
			log.error(ex.getMessage(), ex);
			throw ex;
		}
		if (log.isDebugEnabled()) {
			log.debug(MessageService.getMessage("LOG_SERVICE_FOUND", service.getServiceName()));
		}

		return service;
	}

	private void initializeContext(ODataContext context, PathInfoExtractor pathInfoExtractor, IServiceInfo gwService) throws ODataException {
		// A multi-origin path combined with an explicit origin is rejected as a bad request before
		// any context value is set.
		if (pathInfoExtractor.isMultiOrigin() && pathInfoExtractor.hasOrigin()) {
			ODataBadRequestException exception = new ODataBadRequestException(ODataBadRequestException.NOTSUPPORTED);
			log.error(exception.getMessage(), exception);
			gwLogger.logErrors(GatewayLogMessage.CoreRtMultiOriginAndOriginNotSupp, exception.getMessage(), exception.getMessage());
			throw exception;
		}
		if (pathInfoExtractor.isMultiOrigin())
			context.setParameter("GWaaSMultiOrigin", Boolean.TRUE);
		else if (pathInfoExtractor.hasOrigin()) {
			String origin = pathInfoExtractor.getOrigin();
			// The origin taken from the path is replaced by the destination that
			// DestinationInfoUtil resolves for it, and that destination is stored for later use.
			origin = DestinationInfoUtil.getDestinationForSid(origin, gwService, context);
			context.setParameter("GWaaSOrigin", origin);
		}
	}

	/**
	 * Protected so a subclass can supply the PathInfo from a source other than the context.
	 */
	protected PathInfo getUriInfo(ODataContext context) throws ODataException {
		return context.getPathInfo();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends ODataCallback> T getCallback(Class<T> callbackInterface) {
		ODataCallback o = null;
		// isAssignableFrom matches when the requested type is the implementation's supertype. A
		// request for ODataCallback itself therefore also receives the error callback, because
		// that branch is tested first.
		if (callbackInterface.isAssignableFrom(ODataErrorCallback.class)) {
			o = new ODataErrorCallbackImpl();
		} else if (callbackInterface.isAssignableFrom(ODataDebugCallback.class)) {
			o = new DebugCallbackImpl();
		} else
			o = super.getCallback(callbackInterface);
		return (T) o;

	}

	@Override
	public ODataService createODataSingleProcessorService(EdmProvider provider, ODataSingleProcessor processor) {
		return super.createODataSingleProcessorService(provider, processor);

	}

	/**
	 * Reads the sap statistics option from the request URI or headers and initialises the statistics map
	 * @param pathInfo - PathInfo object
	 * @param request - HttpServletRequest object
	 * @param context - ODataContext object
	 */
	private void setSapStatisticsDisplayOption(PathInfo pathInfo, HttpServletRequest request, ODataContext context) {
		// Reads the statistics flags from the URI first and the headers second. It stores the
		// chosen value as "showSapStatistics", records a start time, and builds the counter map
		// when any flag was given.
		String showStats = "false";
		String sapstatisticshciodp = null;
		String sapstatistics = null;
		boolean isSapStatisticsPassed = false;
		boolean isXsa = false;
		StringBuilder reqUri = new StringBuilder(pathInfo.getRequestUri().toString());

		// The check uses > 0 rather than >= 0, so a match at position 0 is ignored. In a full
		// request URI the scheme always comes first.
		if (reqUri.indexOf("sap-statistics-hciodp=true") > 0 || reqUri.indexOf("sap-statistics-hciodp=false") > 0) {
			context.setParameter("reqStartTime", System.currentTimeMillis());
			isSapStatisticsPassed = true;
			// Takes the text from the flag to the next '&'. For example,
			// "...?sap-statistics-hciodp=true&x=1" gives "sap-statistics-hciodp=true", and
			// splitting on '=' gives "true".
			sapstatisticshciodp = reqUri.substring(reqUri.indexOf("sap-statistics-hciodp"), reqUri.length());
			if (sapstatisticshciodp.indexOf("&") > 0) {
				sapstatisticshciodp = sapstatisticshciodp.substring(0, sapstatisticshciodp.indexOf("&"));
			}
		}
		// "sap-statistics=" does not occur inside "sap-statistics-hciodp=...", so each of the two
		// URI flags is detected separately.
		if (reqUri.indexOf("sap-statistics=true") > 0 || reqUri.indexOf("sap-statistics=false") > 0) {
			context.setParameter("reqStartTime", System.currentTimeMillis());
			isSapStatisticsPassed = true;
			sapstatistics = reqUri.substring(reqUri.indexOf("sap-statistics="), reqUri.length());
			if (sapstatistics.indexOf("&") > 0) {
				sapstatistics = sapstatistics.substring(0, sapstatistics.indexOf("&"));
			}
			// The plain flag alone selects the single-map layout (isXsa). When the hciodp flag is
			// also present, the two-map layout is used.
			isXsa = sapstatisticshciodp == null;
		}

		// The hciodp value is applied first. The plain flag below can overwrite it only while
		// showStats is still "false".
		if (sapstatisticshciodp != null && !"".equals(sapstatisticshciodp) && sapstatisticshciodp.length() > 0) {
			String statArr[] = sapstatisticshciodp.split("=");
			context.setParameter("showSapStatistics", statArr[1]);
			isSapStatisticsPassed = true;
			showStats = (String) context.getParameter("showSapStatistics");
		}
		// Headers are consulted only when the URI does not supply a plain flag that applies.
		// Within the headers, the hciodp header wins, and the plain header overrides it only when
		// the hciodp value is "false".
		if (sapstatistics != null && !"".equals(sapstatistics) && sapstatistics.length() > 0 && showStats.equals("false")) {
			String statArr[] = sapstatistics.split("=");
			context.setParameter("showSapStatistics", statArr[1]);
			isSapStatisticsPassed = true;
		} else if (request.getHeader("sap-statistics-hciodp") != null) {
			context.setParameter("reqStartTime", System.currentTimeMillis());
			if (request.getHeader("sap-statistics-hciodp") != null) {
				context.setParameter("showSapStatistics", request.getHeader("sap-statistics-hciodp"));
				showStats = request.getHeader("sap-statistics-hciodp");
				isSapStatisticsPassed = true;
			}
			if (request.getHeader("sap-statistics") != null && showStats.equals("false")) {
				context.setParameter("showSapStatistics", request.getHeader("sap-statistics"));
				isSapStatisticsPassed = true;
			}
		} else if (request.getHeader("sap-statistics") != null) {
			context.setParameter("reqStartTime", System.currentTimeMillis());
			context.setParameter("showSapStatistics", request.getHeader("sap-statistics"));
			showStats = request.getHeader("sap-statistics");
			isSapStatisticsPassed = true;
			isXsa = true;
		}
		// The map is created only when a flag was found in the URI or the headers, even if its
		// value is "false".
		if (isSapStatisticsPassed) {
			this.initializeAndSetSapStatisticsMap(context, isXsa);
			if (log.isDebugEnabled()) {
				log.debug("SAPSTATMAP : " + (Map<String, Object>) context.getParameter("sap-statistics-hciodp"));
			}
		}
	}

	/**
	 * Places zeroed counters in the context for later code to fill. The two-map layout stores a
	 * gateway map and a second map with total, ext and openRemoteConn. The single layout stores
	 * only "total".
	 */
	private void initializeAndSetSapStatisticsMap(ODataContext context, boolean isXsa) {
		long fw = 0;
		long app = 0;
		long gwhub = 0;
		long gwrfc = 0;
		long gwbe = 0;
		long gwapp = 0;
		long gwnongw = 0;
		long gwbewait = 0;
		long gwappsum = 0;
		long total = 0;
		long ext = 0;
		long openRemoteConn = 0;
		long genericDataProvider = 0;
		long extensionDataProvider = 0;
		Map<String, Object> sapStatistics = new HashMap<String, Object>();
		sapStatistics.put("total", total);
		// The key used depends on the layout: "sap-statistics-hciodp" and "sap-statistics-scc" for
		// the two-map layout, or "sap-statistics" for the single layout.
		if (!isXsa) {
			sapStatistics.put("gwtotal", total);
			sapStatistics.put("fw", fw);
			sapStatistics.put("app", app);
			sapStatistics.put("hciodp", gwhub);
			sapStatistics.put("nwoh", gwrfc);
			sapStatistics.put("gwbe", gwbe);
			sapStatistics.put("gwapp", gwapp);
			sapStatistics.put("gwnongw", gwnongw);
			sapStatistics.put("gwbewait", gwbewait);
			sapStatistics.put("gwappsum", gwappsum);
			Map<String, Object> sapStatisticsScc = new HashMap<String, Object>();
			sapStatisticsScc.put("total", total);
			sapStatisticsScc.put("ext", ext);
			sapStatisticsScc.put("openRemoteConn", openRemoteConn);

			context.setParameter("sap-statistics-hciodp", sapStatistics);
			context.setParameter("sap-statistics-scc", sapStatisticsScc);
		} else {
			context.setParameter("sap-statistics", sapStatistics);
		}
	}

	/**
	 * A "reqStartTime" request attribute, when present, replaces any start time recorded in the
	 * context during flag detection. When it is absent, the earlier timestamp stays.
	 */
	private void setRequestStartTime(HttpServletRequest request, ODataContext context) {
		long reqStartTime = 0;
		if (null != request.getAttribute("reqStartTime")) {
			reqStartTime = (Long) request.getAttribute("reqStartTime");
			context.setParameter("reqStartTime", reqStartTime);
		}
	}
	
	/**
	 * setWebCachingParameters method will set required web caching parameters in ODataContext parameter
	 */
	private void setWebCachingParameters(HttpServletRequest request, ODataContext context) {
		// getParameter returns null for an absent query parameter, so these keys may be stored
		// with null values. The flag is then set to "true".
		context.setParameter(SAPBC, request.getParameter(SAPBC));
		context.setParameter(SAP_LANGUAGE, request.getParameter(SAP_LANGUAGE));
		context.setParameter(SAP_CLIENT, request.getParameter(SAP_CLIENT));
		context.setParameter(IS_WEBCACHING_ENABLED, TRUE);
	}
	
}
