/*
 * Lists the artifact names in a schema whose OData publish annotation value contains true, and
 * drops the whole list if any of them has a nested context. getContexts gathers the names with one
 * query, then calls hasSubContext once per name on the same connection, returning null rather than
 * a partial list on the first match.
 */
package com.sap.gateway.rt.cds.provider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDSRuntimeProviderUtil {
	final static Logger logger = LoggerFactory.getLogger(CDSRuntimeProviderUtil.class);

	public static List<String> getContexts(Connection conn, String schema) throws SQLException {
		logger.debug("Getting the list of contexts published as OData service");
		ArrayList<String> contexts = new ArrayList<String>();
		ResultSet resultSet = null;
		try (PreparedStatement stmt = conn.prepareStatement(
				"SELECT * FROM CDS_ANNOTATION_VALUES where ANNOTATION_NAME LIKE 'sap.cds::OData.publish' AND VALUE LIKE '%true%' AND SCHEMA_NAME = ?")) {
			stmt.setString(1, schema);
			resultSet = stmt.executeQuery();

			while (resultSet.next()) {
				// Only rows with an empty element name are kept, so annotations on an artifact's
				// elements are skipped and only the artifact's own annotation counts.
				if (resultSet.getString("ELEMENT_NAME").isEmpty()) {
					contexts.add(resultSet.getString("ARTIFACT_NAME"));
				}
			}
		}

		for (String nsCtx : contexts) {
			if (hasSubContext(conn, schema, nsCtx)) {
				// if any context has subcontext, no model should be generated
				String error = "The context " + nsCtx + " has a subcontext hence no context will be exposed.";

				logger.error(error);
				// TODO: how to inform developers about this error?
				return null;
			}
		}
		logger.debug("Number of published contexts: " + contexts.size());
		for (int i = 0; i < contexts.size(); i++) {
			logger.debug("Context Name: " + contexts.get(i));
		}
		return contexts;
	}

	private static boolean hasSubContext(Connection conn, String schema, String nsCtx) throws SQLException {
		try (PreparedStatement pstmt = conn.prepareStatement(
				"SELECT COUNT(*) FROM CDS_ARTIFACT_DEFINITION(?,?) WHERE ARTIFACT_KIND ='CONTEXT'")) {
			pstmt.setString(1, schema);
			pstmt.setString(2, nsCtx);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				// A count of 1 yields false and 2 or more yields true, so one CONTEXT row per name
				// is tolerated.
				return (rs.getInt(1) > 1);
			}
		}
		// Reached only when the count query returns no row.
		return false;
	}

}
