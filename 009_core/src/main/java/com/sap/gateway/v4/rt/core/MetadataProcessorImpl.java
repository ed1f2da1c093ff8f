/*
 * Serves the service's $metadata document after adding edmx references for each schema namespace
 * the provider refers to. init stores the OData instance. Each readMetadata call then takes a
 * scheme-and-host base from the request URI and builds one reference per namespace/alias pair. It
 * creates fresh service metadata from the provider plus those references and hands the request to
 * Olingo's DefaultProcessor to write the document. Any exception along that path is logged and
 * turned into a 500 application error.
 */
package com.sap.gateway.v4.rt.core;

import com.sap.gateway.v4.rt.api.AbstractEdmProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edmx.EdmxReference;
import org.apache.olingo.commons.api.edmx.EdmxReferenceInclude;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.DefaultProcessor;
import org.apache.olingo.server.api.processor.MetadataProcessor;
import org.apache.olingo.server.api.uri.UriInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataProcessorImpl implements MetadataProcessor {
	  AbstractEdmProvider edmProvider=null;
	  OData odata=null;
	  ServiceMetadata serviceMetadata=null;
	  /**
	   * Aliases whose references point at an XML file under the request host's /annotations/ path
	   * instead of a relative $metadata URL. Matching is exact and case-sensitive.
	   */
	  List<String> vocabularyAliases = Arrays.asList("UI", "Capabilities", "Core", "Common", "Measures", "Communication");
	  final static Logger logger = LoggerFactory.getLogger(MetadataProcessorImpl.class);
	
	/**
	 * The cast throws ClassCastException unless the given provider is an AbstractEdmProvider, and
	 * readMetadata relies on that type for its referenced-namespace map.
	 */
	public MetadataProcessorImpl(CsdlAbstractEdmProvider edmProvider){
		this.edmProvider=(AbstractEdmProvider) edmProvider;
	}
    /**
     * Must run before readMetadata, because odata is used there. The stored serviceMetadata is
     * replaced on every readMetadata call.
     */
    public void init(final OData odata, final ServiceMetadata serviceMetadata) {
    	this.odata=odata;
    	this.serviceMetadata=serviceMetadata;
	}

    public void readMetadata(final ODataRequest request, final ODataResponse response, UriInfo uriInfo,
                             final ContentType responseFormat)
        throws ODataApplicationException, ODataLibraryException {
          
    	try {
    		String[] urlSplit = request.getRawRequestUri().toString().split("/");
    		String vocabularyBaseUri = urlSplit[0] + "//" + urlSplit[2];
    		ArrayList<EdmxReference> edmxReferences = new ArrayList<EdmxReference>();
    		HashMap<String, String> references = edmProvider.getReferedSchemaNamespaceAlias();
    		if (references != null) {
    			for (Map.Entry<String, String> entry : references.entrySet()) {
    				String ns = entry.getKey();
    				String alias=entry.getValue();
    				// The default reference climbs two levels to the namespace's own $metadata, so
    				// namespace "A.B" gives "../../A.B/$metadata".
    				String url="../../"+ns+"/$metadata";
    				if (vocabularyAliases.contains(alias)) {
    					url=vocabularyBaseUri + "/annotations/" + alias +".xml";
    				}
    				// A null alias yields an include with the namespace only.
    				if(alias==null)
    					edmxReferences.add(new EdmxReference(new URI(url)).addInclude(new EdmxReferenceInclude(ns)));
    				else
    					edmxReferences.add(new EdmxReference(new URI(url)).addInclude(new EdmxReferenceInclude(ns,alias)));
    			}
    		}
	    	// Rebuilt on every request from the provider's current reference map, overwriting what
	    	// init stored.
	    	serviceMetadata = odata.createServiceMetadata(edmProvider, edmxReferences);
	    	DefaultProcessor defaultProcessor=new DefaultProcessor();
	    	defaultProcessor.init(odata, serviceMetadata);
	    	defaultProcessor.readMetadata(request,response,uriInfo,responseFormat);
    	}
    	catch(Exception e) {
    		// Any failure, including a bad URI, is answered with an error document.
    		logger.error("Error in creating metadata", e);
    		// Exceptions thrown by DefaultProcessor, including ODataLibraryException, are also
    		// caught here and rewrapped with status 500.
    		throw new ODataApplicationException("Error in creating metadata: " + e.getMessage(),
    				HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
    	}
    }

}
