package com.sap.gateway.rt.cds;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/** A connection to the stand-in database with the demo data, its schema DEMO set. */
public class DemoDatabase {

	public static Connection connect() throws SQLException, ClassNotFoundException {
		System.setProperty("stubs.db.script", "classpath:/cds-demo.sql");
		Class.forName("com.sap.db.jdbc.Driver");
		Connection conn = DriverManager.getConnection("jdbc:sap://localhost:30015", "SYSTEM", "manager");
		conn.createStatement().execute("SET SCHEMA DEMO");
		return conn;
	}

	/** The connection, which adds each statement that it hands out to statements. */
	public static Connection recording(Connection conn, List<Statement> statements) {
		return (Connection) Proxy.newProxyInstance(DemoDatabase.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					Object result = method.invoke(conn, args);
					if (result instanceof Statement)
						statements.add((Statement) result);
					return result;
				});
	}
}
