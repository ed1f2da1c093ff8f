package com.sap.gateway.v4.rt.api;

/**
 * Empty marker interface; DataProvider.getDSParams declares it as its return type.
 */
public interface DataSourceParams {}
