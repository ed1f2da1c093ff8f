/*
 * Batch view of the processor extension context: it flags changesets and carries a changeset
 * response part that can be read or replaced.
 */
package com.sap.gateway.v4.rt.api.extensions;

import org.apache.olingo.server.api.deserializer.batch.ODataResponsePart;

public interface BatchExtensionContext extends ProcessorExtensionContext {
    boolean isChangeset();

    ODataResponsePart getChangesetResponsePart();

    void setChangesetResponsePart(ODataResponsePart part);
}
