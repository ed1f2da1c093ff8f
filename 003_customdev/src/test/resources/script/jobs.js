function pass(message) {
    return message;
}

function soapFault(message) {
    com.sap.gateway.ip.core.customdev.processor.SoapFaultFactory.throwSoapFault("bad order", null, null);
}
