/*
 * Runs IGWScriptProcessor end to end on the Camel route that ScriptRouteExample starts once for
 * the class, sending headers that name a script file, type and function, then checking the
 * exchange that comes back. All tests share one context, so scripts compiled in one test stay
 * cached for the others. The tests cover changes to body, headers, properties and attachments,
 * script collections, script errors, SOAP faults, old Camel names, registry context providers and
 * the MDC.
 */
package com.sap.gateway.ip.core.customdev.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.gateway.ip.core.customdev.internal.util.ScriptProcessingUtils;
import com.sap.it.spi.script.ScriptContextProvider;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import javax.script.ScriptException;
import javax.xml.namespace.QName;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePropertyKey;
import org.apache.camel.attachment.AttachmentMessage;
import org.apache.camel.support.processor.validation.SchemaValidationException;
import org.apache.cxf.binding.soap.SoapFault;
import org.codehaus.groovy.jsr223.GroovyScriptEngineImpl;
import org.codehaus.groovy.reflection.ClassInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.slf4j.MDC;
import org.slf4j.helpers.BasicMDCAdapter;

class IGWScriptProcessorTest {

    /**
     * Shared by all tests: created in start and closed in stop.
     */
    private static CamelContext context;

    @BeforeAll
    static void start() throws Exception {
        context = ScriptRouteExample.start();
        // bound before any script is compiled, as providers are bound when a script is compiled
        context.getRegistry().bind("greeting", new ScriptContextProvider() {
            public String getVariableName() {
                return "greeting";
            }

            public Object getProvider() {
                return "hello from the registry";
            }
        });
    }

    @AfterAll
    static void stop() throws Exception {
        context.close();
    }

    /**
     * Each row gives file, type and the word the script writes into the body: "message.js,
     * javascript, javascript" expects "hello from javascript".
     */
    @ParameterizedTest
    @CsvSource({"message.groovy, groovy, groovy", "message.js, javascript, javascript"})
    void scriptChangesBodyHeaderPropertyAndAttachments(String file, String type, String name) {
        Exchange exchange = ScriptRouteExample.send(context, file, type, "processData", ScriptRouteExample::helloWithAttachments);
        AttachmentMessage out = exchange.getMessage(AttachmentMessage.class);
        assertEquals("hello from " + name, out.getBody());
        assertEquals("yes", out.getHeader("changed"));
        assertEquals("set", exchange.getProperty("prop"));
        // The script removes "old" and adds "new", while "kept" stays.
        assertEquals(Set.of("kept", "new"), out.getAttachmentNames());
        assertEquals("yes", out.getAttachmentObject("kept").getHeader("X-Seen"));
        assertEquals("1", out.getAttachmentObject("kept").getHeader("X-Id"));
        assertEquals("added", out.getAttachmentObject("new").getHeader("X-Kind"));
        // The scriptFile header that send sets is expected gone from the message after the script
        // runs.
        assertEquals(null, out.getHeader("scriptFile"));
    }

    @Test
    void scriptFromScriptCollection() {
        // scriptBundleId picks the script collection; "demo.collection" is deployed under
        // bundles/.
        Exchange exchange = ScriptRouteExample.send(context, "collection.groovy", "groovy", "processData",
            e -> e.getIn().setHeader("scriptBundleId", "demo.collection"));
        assertEquals("from the collection", exchange.getMessage().getBody());

        exchange = ScriptRouteExample.send(context, "collection.groovy", "groovy", "processData",
            e -> e.getIn().setHeader("scriptBundleId", "not.deployed"));
        // An undeployed collection has no class loader, so ServiceProvider throws
        // ScriptCollectionException.
        assertInstanceOf(ScriptCollectionException.class, exchange.getException());
    }

    @Test
    void scriptErrorsKeepTheMessageAndNameTheLine() {
        Exchange exchange = ScriptRouteExample.send(context, "errors.groovy", "groovy", "processData", e -> e.getIn().setBody("hello"));
        assertInstanceOf(ScriptException.class, exchange.getException());
        // The message must name the failing text, its line and the file; the message itself is the
        // assertion's failure text.
        assertTrue(exchange.getException().getMessage().contains("broken@ line 3 in errors.groovy"), exchange.getException().getMessage());
        // The failed run leaves the body as it was sent.
        assertEquals("hello", exchange.getMessage().getBody());

        // A script that fails to compile also fails as a ScriptException and keeps the body.
        exchange = ScriptRouteExample.send(context, "syntax.groovy", "groovy", "processData", e -> e.getIn().setBody("hello"));
        assertInstanceOf(ScriptException.class, exchange.getException());
        assertEquals("hello", exchange.getMessage().getBody());

        // an error made outside the script has no script frame to name, and still fails the exchange
        exchange = ScriptRouteExample.send(context, "jobs.groovy", "groovy", "rethrow", e -> e.setProperty("error", new IllegalStateException()));
        assertInstanceOf(ScriptException.class, exchange.getException());

        // a script compiled earlier runs from the cache without its type, and fails with its own error
        ScriptRouteExample.send(context, "jobs.groovy", "groovy", "legacy", e -> { });
        // The type header is null here, which works only because jobs.groovy was compiled by the
        // call above.
        exchange = ScriptRouteExample.send(context, "jobs.groovy", null, "rethrow", e -> e.setProperty("error", new IllegalStateException()));
        assertInstanceOf(ScriptException.class, exchange.getException());
        // The scriptFile header is removed even when the script fails.
        assertEquals(null, exchange.getMessage().getHeader("scriptFile"));

        // no engine for the type: the exchange fails and says why
        exchange = ScriptRouteExample.send(context, "errors.groovy", "python", "processData", e -> e.getIn().setBody("hello"));
        // The exact message is checked, so changing its wording breaks this test.
        assertEquals("No script engine for script type python", exchange.getException().getMessage());
    }

    @Test
    void missingFunctionFailsAndEvictsTheClass() {
        // Taken before the call so that a replaced entry can be detected.
        ClassInfo before = ClassInfo.getClassInfo(GroovyScriptEngineImpl.class);
        Exchange exchange = ScriptRouteExample.send(context, "jobs.groovy", "groovy", "notDefinedAnywhere", e -> { });
        assertInstanceOf(NoSuchMethodException.class, exchange.getException());
        // A different ClassInfo afterwards shows the cached entry for the engine class was
        // dropped.
        assertNotSame(before, ClassInfo.getClassInfo(GroovyScriptEngineImpl.class));
    }

    @Test
    void castFailureNamesBothClasses() {
        // The text Groovy gives a failed cast, naming the source and target classes.
        String cast = "Cannot cast object 'a' with class 'java.lang.String' to class 'java.lang.Integer'";
        // Both forms, with and without the exception class name in front, must give the same two
        // classes.
        assertEquals(List.of(String.class, Integer.class), ScriptProcessingUtils.getClassNameFromGroovyCastExceptionMessage(cast));
        assertEquals(List.of(String.class, Integer.class), ScriptProcessingUtils.getClassNameFromGroovyCastExceptionMessage(
            "org.codehaus.groovy.runtime.typehandling.GroovyCastException: " + cast));
    }

    @Test
    void scriptThrowsSoapFaults() {
        SoapFault fault = ScriptRouteExample.send(context, "jobs.groovy", "groovy", "soapFault", e -> { }).getException(SoapFault.class);
        // SOAP 1.2 fault with the code Sender in the 1.2 namespace.
        assertEquals(new QName(SoapFaultFactory.SOAP12_NAMESPACE, "Sender"), fault.getFaultCode());
        assertEquals("bad order", fault.getReason());
        assertEquals("7", fault.getDetail().getTextContent());

        fault = ScriptRouteExample.send(context, "jobs.groovy", "groovy", "xiSoapFault", e -> { }).getException(SoapFault.class);
        // The second function gives a SOAP 1.1 fault with the code Server.
        assertEquals(new QName(SoapFaultFactory.SOAP11_NAMESPACE, "Server"), fault.getFaultCode());
        assertEquals("xi failure", fault.getReason());
        // The detail's text must still hold the characters "a<b".
        assertTrue(fault.getDetail().getTextContent().contains("a<b"));

        fault = ScriptRouteExample.send(context, "jobs.js", "javascript", "soapFault", e -> { }).getException(SoapFault.class);
        assertEquals("bad order", fault.getReason());

        // the other Rhino type, from the compiled-script cache
        ScriptRouteExample.send(context, "jobs.js", "javascript1714", "pass", e -> { });
        // Succeeds only after the "pass" call above has run the script under this type.
        fault = ScriptRouteExample.send(context, "jobs.js", "javascript1714", "soapFault", e -> { }).getException(SoapFault.class);
        assertEquals("bad order", fault.getReason());
    }

    @Test
    void oldScriptLoadsOldCamelNamesFromTheSupportJar() {
        Exchange exchange = ScriptRouteExample.send(context, "jobs.groovy", "groovy", "legacy", e -> { });
        // The script must load the old Camel class names and report their classes in the body.
        assertEquals("MergeClassLoaders org.apache.camel.util.MessageHelper", exchange.getMessage().getBody());
    }

    @Test
    void schemaValidationExceptionIsShownUnderItsOldName() {
        Exchange exchange = ScriptRouteExample.send(context, "jobs.groovy", "groovy", "validation", e -> e.setProperty(
            ExchangePropertyKey.EXCEPTION_CAUGHT, new SchemaValidationException(e, null, List.of(), List.of(), List.of())));
        // The script sees the exception under the old class name, while the property itself keeps
        // the new class, as the next line checks.
        assertEquals("org.apache.camel.processor.validation.SchemaValidationException", exchange.getMessage().getHeader("seen"));
        assertEquals(SchemaValidationException.class, exchange.getProperty(ExchangePropertyKey.EXCEPTION_CAUGHT).getClass());
    }

    @Test
    void contextProviderAndLoggersAreBoundAndMdcCarriesFlowDetails() throws Exception {
        // slf4j-simple keeps no MDC; give it one that does
        Field adapter = MDC.class.getDeclaredField("mdcAdapter");
        // The field is private, so access must be opened first.
        adapter.setAccessible(true);
        // The field is static, so no target object is passed.
        adapter.set(null, new BasicMDCAdapter());
        Exchange exchange = ScriptRouteExample.send(context, "jobs.groovy", "groovy", "context", e -> {
            e.getIn().setHeader("FlowStepDetail", "step 1");
            e.getIn().setHeader("Script", "flow A");
        });
        assertEquals("hello from the registry", exchange.getMessage().getBody());
        // The MDC values are expected to come from the message headers, while FlowName comes from
        // the flow bundle.
        assertEquals("step 1", MDC.get("FlowStepDetail"));
        assertEquals("flow A", MDC.get("Script"));
        assertEquals("Demo iFlow", MDC.get("FlowName"));
    }
}
