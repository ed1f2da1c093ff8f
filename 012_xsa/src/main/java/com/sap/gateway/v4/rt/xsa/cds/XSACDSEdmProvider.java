/*
 * Supplies the CDS EDM provider with its container name and JDBC connection by delegating both to
 * the static lookups in ConnectionUtil.
 */
package com.sap.gateway.v4.rt.xsa.cds;

import com.sap.gateway.v4.rt.cds.edm.CDSEdmProvider;
import com.sap.gateway.v4.rt.xsa.util.ConnectionUtil;

import java.sql.Connection;

public class XSACDSEdmProvider extends CDSEdmProvider {

	@Override
	public String getContainerName() {
		return ConnectionUtil.getSchema();
	}

	@Override
	public Connection getConnection() {
		return ConnectionUtil.getConnection();
	}

}
