package org.apache.camel.impl;

import javax.activation.DataHandler;

import org.apache.camel.Attachment;

/**
 * The former name of the default attachment, on org.apache.camel.attachment.DefaultAttachment.
 */
public class DefaultAttachment extends org.apache.camel.attachment.DefaultAttachment implements Attachment {

    public DefaultAttachment(DataHandler dh) {
        super(dh);
    }
}
