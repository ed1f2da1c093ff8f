/* Part of the stand-in for the database the CDS side was written for (see Driver): wraps H2's
 * connection and what it hands out so that CDS query statements are translated by
 * CdsQueryTranslator, client info such as LOCALE and LOCALE_SAP is kept by name, and a large
 * character column reports itself as NCLOB. */
package com.sap.db.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

final class CdsConnection implements InvocationHandler {

	private final Object target;
	private final Connection conn;
	private final Map<Object, Object> clientInfo;

	private CdsConnection(Object target, Connection conn, Map<Object, Object> clientInfo) {
		this.target = target;
		this.conn = conn;
		this.clientInfo = clientInfo;
	}

	static Connection wrap(Connection conn) {
		return (Connection) wrap(Connection.class, conn, conn, new HashMap<Object, Object>());
	}

	private static Object wrap(Class<?> type, Object target, Connection conn, Map<Object, Object> clientInfo) {
		return Proxy.newProxyInstance(CdsConnection.class.getClassLoader(), new Class<?>[] { type },
				new CdsConnection(target, conn, clientInfo));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.equals("setClientInfo") && args.length == 2) {
			clientInfo.put(args[0], args[1]);
			return null;
		}
		if (name.equals("getClientInfo") && args != null && args.length == 1 && args[0] instanceof String) {
			return clientInfo.get(args[0]);
		}
		if ((name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch")) && args != null
				&& args[0] instanceof String) {
			args[0] = CdsQueryTranslator.translate(conn, (String) args[0]);
		}
		Object result;
		try {
			result = method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		if (name.equals("getColumnType") && result.equals(Types.CLOB)) {
			return Types.NCLOB;
		}
		Class<?> type = method.getReturnType();
		if (result != null && (Statement.class.isAssignableFrom(type) || type == ResultSet.class
				|| type == ResultSetMetaData.class)) {
			return wrap(type, result, conn, clientInfo);
		}
		return result;
	}
}
