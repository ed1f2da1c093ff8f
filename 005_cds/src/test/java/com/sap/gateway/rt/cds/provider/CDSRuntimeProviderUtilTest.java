/*
 * Tests how published contexts are listed from the catalog. The demo schema yields its single
 * context. A schema in which a published context has a subcontext yields null instead of a list,
 * and every statement opened on the way must still be closed.
 */
package com.sap.gateway.rt.cds.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.gateway.rt.cds.DemoDatabase;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CDSRuntimeProviderUtilTest {

	@Test
	void listsThePublishedContexts() throws Exception {
		assertEquals(List.of("demo::Shop"), CDSRuntimeProviderUtil.getContexts(DemoDatabase.connect(), "DEMO"));
	}

	@Test
	void listsNoneWhenAPublishedContextHasASubcontext() throws Exception {
		Connection conn = DemoDatabase.connect();
		// Two contexts in a new schema, the second named inside the first.
		conn.createStatement().execute("INSERT INTO CDS_CATALOG (SCHEMA_NAME, ARTIFACT_NAME, ARTIFACT_KIND) VALUES "
				+ "('NESTED', 'x::A', 'CONTEXT'), ('NESTED', 'x::A.B', 'CONTEXT')");
		// Only the outer context carries the publish annotation, with the value true.
		conn.createStatement().execute("INSERT INTO CDS_ANNOTATION_VALUES (SCHEMA_NAME, ARTIFACT_NAME, ANNOTATION_NAME, "
				+ "\"VALUE\") VALUES ('NESTED', 'x::A', 'sap.cds::OData.publish', '{\"value\":true}')");

		List<Statement> statements = new ArrayList<Statement>();
		// The recorded statements let the loop below check that each one was closed on this path
		// as well.
		assertNull(CDSRuntimeProviderUtil.getContexts(DemoDatabase.recording(conn, statements), "NESTED"));
		assertFalse(statements.isEmpty());
		for (Statement statement : statements)
			assertTrue(statement.isClosed(), statement.toString());
	}
}
