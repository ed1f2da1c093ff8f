/*
 * EDM provider holding one JDBC connection, a schema reported as the container name, and a fully
 * qualified context name that is applied on each getConnection() call before the connection is
 * returned.
 */
package com.sap.gateway.v4.rt.cds.api;

import com.sap.gateway.v4.rt.cds.edm.CDSEdmProvider;

import java.sql.Connection;
import java.util.regex.Pattern;

public class CDSEdmProviderImpl extends CDSEdmProvider {

	private String FQContext;

	private String schema;

	private Connection conn;

	public CDSEdmProviderImpl(Connection conn, String FQContext, String schema) {
		this.conn = conn;
		this.FQContext = FQContext;
		this.schema = schema;
	}

	public CDSEdmProviderImpl() {
	}

	@Override
	public String getContainerName() {
		return schema;
	}

	@Override
	public Connection getConnection() {
		// "ns::ctx" sets namespace "ns" and context "ctx"; a name without "::" has no second
		// element, so the index 1 access throws.
		setNameSpaceAndContext(FQContext.split(Pattern.quote("::"))[0],
				FQContext.split(Pattern.quote("::"))[1]);
		return conn;
	}
}
