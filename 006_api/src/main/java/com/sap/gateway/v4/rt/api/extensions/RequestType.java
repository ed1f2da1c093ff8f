/*
 * Request kinds used to select processor and data provider extensions.
 */
package com.sap.gateway.v4.rt.api.extensions;

public enum RequestType {
    READ,
    CREATE,
    UPDATE,
    DELETE
}
