/*
 * Read-only handle to a registered extension: its service, name and kind, plus the object and
 * reflected method to invoke on it.
 */
package com.sap.gateway.v4.rt.api.extensions;

import java.lang.reflect.Method;

public interface ExtensionHolder {
    String getServiceName();

    String getName();

    ExtensionType getType();

    Object getInstance();

    Method getMethod();

    public static enum ExtensionType {
        READ_COLLECTION,
        READ,
        CREATE,
        UPDATE,
        DELETE,
        BATCH,
        BATCH_CHANGESET,
        METADATA,
        CUSTOMOPERATION
    }
}
