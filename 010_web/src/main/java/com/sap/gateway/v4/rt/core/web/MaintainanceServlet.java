/*
 * Calls cleanProviders on a new RuntimeProviderFacade for each request and answers with a short
 * HTML page saying the cache was cleared. The overridden service method handles the request itself
 * rather than dispatching by HTTP method. It first puts the path info and request URI into the
 * logging context, then cleans the providers, logs at debug level and writes and flushes the page.
 * Any exception is logged and rethrown wrapped in a ServletException.
 */
package com.sap.gateway.v4.rt.core.web;

import com.sap.gateway.v4.rt.core.RuntimeProviderFacade;
import com.sap.gateway.v4.rt.core.util.LoggingUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaintainanceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	final static Logger logger = LoggerFactory.getLogger(MaintainanceServlet.class);

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public MaintainanceServlet() {
		super();
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		response.getWriter().append("Served at: ").append(request.getContextPath());
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	
	public void init() throws ServletException {
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// This runs before the try block, so both the debug line and the error line below are
		// logged with the path info and URI.
		LoggingUtil.populateMDC(new String[] {req.getPathInfo(), req.getRequestURI()});
        
        try {
            RuntimeProviderFacade runtimefacade = new RuntimeProviderFacade();
            runtimefacade.cleanProviders();
            logger.debug("Cache Cleared");
            PrintWriter out = resp.getWriter();
            out.println("<html>\n" +
                    "<body>\n" +
                    "<h1>\n" +
                    "CACHE CLEARED\n" +
                    "</body>\n" +
                    "</html\n");
            out.flush();
        } catch (Exception e) {
        		logger.error("Server Error occurred in OdataServlet", e);
            // The exception is wrapped so it fits the servlet signature; if the failure came after
            // getWriter, part of the page may already be in the response.
            throw new ServletException(e);
        }
    }
}
