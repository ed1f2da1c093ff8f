/*
 * With the Rhino switch on, checks that a javascript script using package imports runs both from
 * the flow's own class loader and from the demo.collection script collection, each time giving "2
 * items".
 */
package com.sap.gateway.ip.core.customdev.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.camel.CamelContext;
import org.junit.jupiter.api.Test;

/**
 * Runs with RHINO_VERSION_SWITCH=true in the environment (see the pom).
 */
class RhinoVersionSwitchTest {

    @Test
    void importPackageWorksThroughJavaImporter() throws Exception {
        // try-with-resources closes this private context, apart from the shared one in the other
        // test.
        try (CamelContext context = ScriptRouteExample.start()) {
            assertEquals("2 items", ScriptRouteExample.send(context, "imports.js", "javascript", "processData", e -> { }).getMessage().getBody());
            assertEquals("2 items", ScriptRouteExample.send(context, "imports.js", "javascript", "processData",
                e -> e.getIn().setHeader("scriptBundleId", "demo.collection")).getMessage().getBody());
        }
    }
}
