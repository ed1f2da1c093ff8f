import com.sap.gateway.ip.core.customdev.util.AttachmentWrapper

import javax.activation.DataHandler

def processData(message) {
    message.setBody(message.getBody(String) + " from groovy")
    message.setHeader("changed", "yes")
    message.setProperty("prop", "set")
    message.getAttachments().remove("old")
    def added = new AttachmentWrapper(new DataHandler("new content", "text/plain"))
    message.addAttachmentObject("new", added)
    message.setAttachmentHeader("X-Kind", "added", added)
    message.getAttachmentWrapperObjects().get("kept").setHeader("X-Seen", "yes")
    return message
}
