function processData(message) {
    message.setBody(message.getBody(java.lang.String) + " from javascript");
    message.setHeader("changed", "yes");
    message.setProperty("prop", "set");
    message.getAttachments().remove("old");
    var added = new com.sap.gateway.ip.core.customdev.util.AttachmentWrapper(new javax.activation.DataHandler("new content", "text/plain"));
    message.addAttachmentObject("new", added);
    message.setAttachmentHeader("X-Kind", "added", added);
    message.getAttachmentWrapperObjects().get("kept").setHeader("X-Seen", "yes");
    return message;
}
