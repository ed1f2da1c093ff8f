import com.sap.gateway.ip.core.customdev.processor.SoapFaultFactory
import com.sap.gateway.ip.core.customdev.processor.SoapFaultParam
import com.sap.gateway.ip.core.customdev.processor.XiSoapFaultParam
import org.apache.camel.impl.DefaultExchange
import org.apache.camel.util.MessageHelper
import org.apache.cxf.staxutils.StaxUtils

import javax.xml.namespace.QName

def legacy(message) {
    message.setBody(DefaultExchange.classLoader.class.simpleName + " " + MessageHelper.name)
    return message
}

def validation(message) {
    message.setHeader("seen", message.getProperty("CamelExceptionCaught").class.name)
    return message
}

def rethrow(message) {
    throw message.getProperty("error")
}

def context(message) {
    log.info("context runs")
    logger.info("context runs")
    message.setBody(greeting)
    return message
}

def soapFault(message) {
    def param = new SoapFaultParam(versionNamespace: SoapFaultFactory.SOAP12_NAMESPACE, faultstring: "bad order",
        faultcode: new QName(SoapFaultFactory.SOAP12_NAMESPACE, "Sender"),
        detail: StaxUtils.read(new StringReader("<order>7</order>")).documentElement)
    SoapFaultFactory.throwSoapFault(param)
}

def xiSoapFault(message) {
    SoapFaultFactory.throwXiSoapFault(new XiSoapFaultParam(faultstring: "xi failure", sapP1: "a<b",
        faultcode: new QName(SoapFaultFactory.SOAP11_NAMESPACE, "Server")))
}
