/*
 * Empty marker interface that declares no methods and so no contract.
 */
package com.sap.gateway.v4.rt.api;

public interface IModelProvider {
}
