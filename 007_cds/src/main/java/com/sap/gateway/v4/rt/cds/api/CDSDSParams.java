/*
 * Marks data source parameters that also supply a JDBC Connection.
 */
package com.sap.gateway.v4.rt.cds.api;

import com.sap.gateway.v4.rt.api.DataSourceParams;

import java.sql.Connection;

public interface CDSDSParams extends DataSourceParams {

	public Connection getConnection();

}
