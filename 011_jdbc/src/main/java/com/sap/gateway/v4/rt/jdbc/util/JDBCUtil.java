/*
 * Keeps one connection and schema name in static fields for the whole process: JDBCEdmProvider
 * sets them on first use, and JDBCDataProvider hands them to each processor.
 */
package com.sap.gateway.v4.rt.jdbc.util;

import java.sql.Connection;

public class JDBCUtil {

	private static Connection connection;
	private static String schema;

	public static Connection getConn() {
		return connection;
	}

	public static void setConn(Connection conn) {
		connection = conn;
	}

	public static String getSchema() {
		return schema;
	}

	public static void setSchema(String schema) {
		JDBCUtil.schema = schema;
	}

}
