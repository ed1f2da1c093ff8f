package com.sap.gateway.ip.core.customdev.processor;

import com.sap.gateway.ip.core.customdev.scriptmanager.EngineScriptManagerFacade;
import com.sap.gateway.ip.core.customdev.scriptmanager.GroovyEngineScriptManager;
import com.sap.gateway.ip.core.customdev.scriptmanager.JavaScript1714EngineScriptManager;
import com.sap.gateway.ip.core.customdev.scriptmanager.JavaScriptEngineScriptManager;
import com.sap.it.script.compiler.ServiceProviderFactory;

import java.nio.file.Paths;

import javax.activation.DataHandler;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.attachment.AttachmentMessage;
import org.apache.camel.attachment.DefaultAttachment;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

import stubs.bundles.BundleRegistry;

/**
 * Does the host's part for the script processor, as an OSGi container would: deploys the bundles
 * under bundles/ (the flow and a script collection), binds the engine managers, starts a Camel
 * route through IGWScriptProcessor, and runs script/message.groovy and script/message.js on a
 * message with two attachments.
 */
public class ScriptRouteExample {

    public static CamelContext start() throws Exception {
        EngineScriptManagerFacade facade = new EngineScriptManagerFacade();
        facade.addScriptManager(new GroovyEngineScriptManager());
        facade.addScriptManager(new JavaScriptEngineScriptManager());
        facade.addScriptManager(new JavaScript1714EngineScriptManager());
        System.setProperty(BundleRegistry.BUNDLES_DIR, Paths.get(ScriptRouteExample.class.getResource("/bundles").toURI()).toString());
        CamelContext context = new DefaultCamelContext();
        // the flow's own bundle; its class loader finds the scripts under script/ on the class path
        context.setApplicationContextClassLoader(ServiceProviderFactory.getServiceProvider().getBundleClassloader("demo.iflow"));
        context.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:script").process(new IGWScriptProcessor());
            }
        });
        context.start();
        return context;
    }

    /** Sends a message with the script headers; the setup adds what else the message carries. */
    public static Exchange send(CamelContext context, String scriptFile, String scriptFileType, String functionName, Processor setup) {
        return context.createProducerTemplate().send("direct:script", exchange -> {
            exchange.getIn().setHeader("scriptFile", scriptFile);
            exchange.getIn().setHeader("scriptFileType", scriptFileType);
            exchange.getIn().setHeader("functionName", functionName);
            setup.process(exchange);
        });
    }

    /** The body "hello", the attachments "old" and "kept" (with the header X-Id). */
    public static void helloWithAttachments(Exchange exchange) {
        exchange.getIn().setBody("hello");
        AttachmentMessage message = exchange.getIn(AttachmentMessage.class);
        message.addAttachment("old", new DataHandler("old content", "text/plain"));
        DefaultAttachment kept = new DefaultAttachment(new DataHandler("kept content", "text/plain"));
        kept.setHeader("X-Id", "1");
        message.addAttachmentObject("kept", kept);
    }

    public static void main(String[] args) throws Exception {
        try (CamelContext context = start()) {
            for (String[] script : new String[][] {{"message.groovy", "groovy"}, {"message.js", "javascript"}}) {
                Exchange exchange = send(context, script[0], script[1], "processData", ScriptRouteExample::helloWithAttachments);
                AttachmentMessage out = exchange.getMessage(AttachmentMessage.class);
                System.out.println(script[0] + ": body=" + out.getBody() + ", header changed=" + out.getHeader("changed")
                    + ", property prop=" + exchange.getProperty("prop") + ", attachments=" + out.getAttachmentNames()
                    + ", X-Seen of kept=" + out.getAttachmentObject("kept").getHeader("X-Seen")
                    + ", X-Kind of new=" + out.getAttachmentObject("new").getHeader("X-Kind")
                    + (exchange.getException() == null ? "" : ", exception=" + exchange.getException()));
            }
        }
    }
}
