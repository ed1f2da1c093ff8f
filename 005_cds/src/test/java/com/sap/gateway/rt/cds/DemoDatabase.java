package com.sap.gateway.rt.cds;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** A connection to the stand-in database with the demo data, its schema DEMO set. */
public class DemoDatabase {

	public static Connection connect() throws SQLException, ClassNotFoundException {
		System.setProperty("stubs.db.script", "classpath:/cds-demo.sql");
		Class.forName("com.sap.db.jdbc.Driver");
		Connection conn = DriverManager.getConnection("jdbc:sap://localhost:30015", "SYSTEM", "manager");
		conn.createStatement().execute("SET SCHEMA DEMO");
		return conn;
	}
}
