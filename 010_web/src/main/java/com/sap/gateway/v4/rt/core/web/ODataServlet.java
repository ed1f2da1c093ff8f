/*
 * Serves OData requests by resolving the request path info to a RuntimeProvider and passing the
 * request to an Apache Olingo handler built for it. A null, empty or "/" path instead returns a
 * catalog built from RuntimeProviderFacade.getEndPoints and the request URL. For a resolved
 * provider, each request builds fresh service metadata and a new handler, copies the facade's
 * split value and registers a generic processor, an extension processor when extensions are
 * registered, and a metadata processor. An unknown path gets a 404 text reply. Errors are logged,
 * answered with a generic message and rethrown as ServletException.
 */
package com.sap.gateway.v4.rt.core.web;

import com.sap.gateway.v4.rt.api.DataProvider;
import com.sap.gateway.v4.rt.api.RuntimeProvider;
import com.sap.gateway.v4.rt.api.extensions.ExtensionRegistry;
import com.sap.gateway.v4.rt.core.GenericODataProcessor;
import com.sap.gateway.v4.rt.core.MetadataProcessorImpl;
import com.sap.gateway.v4.rt.core.RuntimeProviderFacade;
import com.sap.gateway.v4.rt.core.extensions.ExtensionODataProcessor;
import com.sap.gateway.v4.rt.core.util.InfoUtil;
import com.sap.gateway.v4.rt.core.util.LoggingUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.olingo.commons.api.edmx.EdmxReference;
import org.apache.olingo.commons.api.ex.ODataException;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataHttpHandler;
import org.apache.olingo.server.api.ServiceMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementation class ODataServlet
 */
public class ODataServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    final static Logger logger = LoggerFactory.getLogger(ODataServlet.class);
    /**
     * @see HttpServlet#HttpServlet()
     */
    public ODataServlet() {
        super();
    }

    protected void doGet(final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException, IOException {
        response.getWriter().append("Served at: ").append(request.getContextPath());
    }

    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    public void init() throws ServletException {
    }

    @Override
    protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // record the timing
        long startTime = System.currentTimeMillis();
        LoggingUtil.populateMDC(new String[] {req.getPathInfo(), req.getRequestURI()});

        // Path info is null when the request targets the servlet mapping itself. A request with no
        // extra path and one to "/" therefore both get the catalog.
        if (req.getPathInfo() == null || req.getPathInfo().isEmpty() || req.getPathInfo().equalsIgnoreCase("/")){
            // list of available endpoints
            RuntimeProviderFacade runtimefacade = new RuntimeProviderFacade();
            Set<String> endPoints = null;
            try {
                endPoints = runtimefacade.getEndPoints();
            } catch (ODataException e) {
                logger.error("Server Error occurred in OdataServlet", e);
                // Do not include the exception message in the servlet response.
                resp.getWriter().print("Odata server error. Please check logs for more details.");
                throw new ServletException(e);
            }
            resp.getWriter().println(InfoUtil.generateCatalogResponse(endPoints, req.getRequestURL().toString()));
            return;
        }

        try {
            OData odata = OData.newInstance();
            RuntimeProviderFacade runtimefacade = new RuntimeProviderFacade();
            
            RuntimeProvider provider = runtimefacade.getRuntimeProvider(req.getPathInfo(), null);
            if (provider == null){
                resp.getWriter().print("No OData Endpoint found for this URL");
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            } else {
                // The list is left empty, so the metadata declares no external EDMX references.
                ArrayList<EdmxReference> edmxReferences = new ArrayList<>();
                final ServiceMetadata edm = odata.createServiceMetadata(provider.getEdmProvider(), edmxReferences);
                DataProvider dataProvider = provider.getDataProvider();
                ODataHttpHandler handler = odata.createHandler(edm);
                // Olingo skips this many leading path segments before reading the OData resource
                // path; with split 1, "/svc/Products" resolves to "Products".
                handler.setSplit(runtimefacade.getSplit());
                
                ExtensionRegistry extensionRegistry = provider.getExtensionRegistry();
                // the last one registered answers first: the extension processor, else the generic one
                handler.register(new GenericODataProcessor(dataProvider));
                if(extensionRegistry.processorExtensionsRegistered()){
                    // The extension processor gets its own GenericODataProcessor to fall back on,
                    // separate from the one registered just above.
                    handler.register(new ExtensionODataProcessor(extensionRegistry, new GenericODataProcessor(dataProvider), dataProvider));
                }
                // Registered last, it takes precedence for the processor interfaces it implements.
                handler.register(new MetadataProcessorImpl(provider.getEdmProvider()));
                
                handler.process(req, resp);
                // The time covers metadata creation, handler setup and Olingo processing from the
                // start of service; catalog and 404 replies are not timed.
                logger.debug("Total alive time including Olingo postprocessing is: " + (System.currentTimeMillis() - startTime) + " ms");
            }
        } catch (Exception e) {
            logger.error("Server Error occurred in OdataServlet", e);
            resp.getWriter().print("Odata server error. Please check logs for more details.");
            throw new ServletException(e);
        }
    }
}
