package com.sap.gateway.v4.rt.api.extensions;

import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.processor.Processor;

/**
 * Context for processor extensions. It exposes the active processor, the response being built, the
 * current entity set, and the formats the service reads and writes.
 */
public interface ProcessorExtensionContext extends ExtensionContext {
    /**
     * Helper to get the current active {@link Processor}.
     * @return the current active {@link Processor}
     */
    Processor getCurrentProcessor();

    /**
     * Helper to get the current active {@link ODataResponse}.
     * @return the current active {@link ODataResponse}
     */
    ODataResponse getODataResponse();

    /**
     * Helper to get the entitySetName that is currently active.
     */
    String getEntitySetName();

    /**
     * Helper to get the response format.
     * If the service specifies its own customized response format, then this is used.
     * @return the customized response format for this service
     */
    ContentType getResponseFormat();

    /**
     * The request format this service can read.
     * This can be defined for each service via custom definition.
     */
    ContentType getRequestFormat();
}
