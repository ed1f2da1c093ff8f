/*
 * Batch extension context that records whether its holder is a changeset extension and, for
 * changesets, keeps the response part produced by the default processing or set by the extension.
 */
package com.sap.gateway.v4.rt.core.extensions;

import com.sap.gateway.v4.rt.api.extensions.BatchExtensionContext;
import com.sap.gateway.v4.rt.api.extensions.ExtensionException;
import com.sap.gateway.v4.rt.api.extensions.ExtensionHolder;

import org.apache.olingo.server.api.deserializer.batch.ODataResponsePart;

public class BatchExtensionContextImpl extends BasicProcessorExtensionContext implements BatchExtensionContext {
    private ODataResponsePart responsePart;
    private final boolean changeset;

    public BatchExtensionContextImpl(ExtensionWrappedProcessor extensionWrapped) {
        super(extensionWrapped);
        changeset = extensionWrapped.getExtensionHolder().getType() == ExtensionHolder.ExtensionType.BATCH_CHANGESET;
    }

    public boolean isChangeset() {
        return changeset;
    }

    @Override
    public ODataResponsePart getChangesetResponsePart() {
        return responsePart;
    }

    public void setChangesetResponsePart(ODataResponsePart part) {
        this.responsePart = part;
    }

    @Override
    public void performDefault() throws ExtensionException {
        // For a changeset the proceed result must be an ODataResponsePart or the cast throws
        // ClassCastException; for other batch types the result is discarded and any earlier part
        // stays.
        Object result = extensionWrapped.proceed();
        if (changeset) {
            this.responsePart = (ODataResponsePart) result;
        }
    }
}
