package com.sap.gateway.v4.rt.jdbc.core;

import com.sap.gateway.v4.rt.jdbc.util.DBODataArtifact;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.FilterOption;
import org.apache.olingo.server.api.uri.queryoption.OrderByOption;
import org.apache.olingo.server.api.uri.queryoption.SkipOption;
import org.apache.olingo.server.api.uri.queryoption.TopOption;

public class ODataToJDBCProcessor {
	/**
	 * Null until setConnection is called; holds whichever connection was stored last.
	 */
	Connection conn = null;

	public void initialize(String schema, Connection conn, List<DBODataArtifact> dboArtifacts) {

	}

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	public void setSchema(String schema) {

	}

	/**
	 * Returns an empty string, not null.
	 */
	public String formSQLQueryForMasterTable(UriInfo uriInfo) throws ODataApplicationException {
		String sql = "";

		return sql;
	}

	/**
	 * Returns null rather than an empty list, so callers must check before iterating.
	 */
	public List<ResultSet> execute(List<String> sqlQueries) throws ODataApplicationException {

		return null;

	}

	public EntityCollection processResultSet(List<ResultSet> resultSets, UriInfo uriInfo)
			throws ODataApplicationException {

		return null;
	}

	/**
	 * Each modifySQL method currently returns its input query as is, so chaining them in any order
	 * gives the same string.
	 */
	public String modifySQLForTopSkip(String sql, TopOption topOption, SkipOption skipOption) {

		return sql;
	}

	public String modifySQLForFilter(String sql, FilterOption filterOption) throws ODataApplicationException {

		return sql;
	}

	public String modifySQLForOrderBy(String sql, OrderByOption orderByOption) {

		return sql;
	}

	/**
	 * Always returns a new empty list, never null.
	 */
	public List<String> formExpandSQLQueries(String sql, ExpandOption expandOption) throws ODataApplicationException {
		List<String> sqls = new ArrayList<>();

		return sqls;
	}
}
