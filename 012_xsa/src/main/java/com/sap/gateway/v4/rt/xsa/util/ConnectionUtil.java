/*
 * Reads the HANA schema name from the JSON in the VCAP_SERVICES environment variable and opens
 * JDBC connections through a JNDI data source. Both static methods report failures by logging and
 * returning a fallback value instead of throwing.
 */
package com.sap.gateway.v4.rt.xsa.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class for creating a connection to the HDI container.
 */
public class ConnectionUtil {
	static final Logger logger = LoggerFactory.getLogger(ConnectionUtil.class);

	public static String context;

	/**
	 * Get the hana database schema of the service instance from the
	 * VCAP_SERVICES environment variable
	 * 
	 */
	public static String getSchema() {
		// Stays empty if neither a hana nor a hanatrial entry exists, or if parsing fails.
		String schema = "";

		try {
		    JsonNode obj = new ObjectMapper().readTree(System.getenv("VCAP_SERVICES"));
			// A hana binding wins over hanatrial. The first binding's subtree is searched for
			// credentials, then schema. A missing key yields null, and the resulting exception is
			// caught below.
			if (obj.has("hana")) {
				schema = obj.findValue("hana").get(0).findValue("credentials").findValue("schema")
						.asText();
			} else if (obj.has("hanatrial")) {

				schema = obj.findValue("hanatrial").get(0).findValue("credentials").findValue("schema")
						.asText();
			} else {
				logger.error("No HDI-Container service found");
			}

		} catch (Exception e) {
            logger.error(e.getMessage(), e);
		}

		return schema;
	}

	public static Connection getConnection() {
		try {
		    Context ctx = new InitialContext();
		    DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/java-hdi-container");
		    Connection conn = ds.getConnection();
            logger.debug("----------CONNECTION FROM EDM--------------");
			return conn;
		} catch (SQLException e) {
			e.printStackTrace();
			// Both failure paths return null, so callers must check before use.
			return null;
		} catch (NamingException e){
		  logger.error("Unable to find resource \"jdbc/java-hdi-container\"");
		  return null;
		}
	}
}
