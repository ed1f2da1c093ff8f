package org.apache.camel;

import java.util.Collection;

import javax.activation.DataHandler;

/**
 * The former name of an attachment, kept for scripts written against it; its methods are those of
 * org.apache.camel.attachment.Attachment.
 */
public interface Attachment {

    DataHandler getDataHandler();

    String getHeader(String headerName);

    Collection<String> getHeaderNames();

    void setHeader(String headerName, String headerValue);

    void addHeader(String headerName, String headerValue);

    void removeHeader(String headerName);
}
