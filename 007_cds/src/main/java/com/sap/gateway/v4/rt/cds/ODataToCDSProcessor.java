/*
 * Turns one OData read into CDS statements, runs them and converts the rows into entities.
 * generateCDSStatement must run first, because it stores the EntityInfo that processResultSet and
 * hasNext later read, so a processor serves the rows of one statement at a time. Rows are
 * delivered either as a whole collection or one entity at a time through hasNext and getEntity.
 * Those two share the read-ahead entity held by a ResultSetProcessor. Database time is added to
 * the statistics under "db".
 */
package com.sap.gateway.v4.rt.cds;

import com.sap.gateway.rt.cds.CDSQueryGenerator;
import com.sap.gateway.rt.cds.domain.EntityInfo;
import com.sap.gateway.v4.rt.api.util.HeaderUtil;
import com.sap.gateway.v4.rt.api.util.SAPStatistics;
import com.sap.gateway.v4.rt.cds.exception.CDSRuntimeException;
import com.sap.gateway.v4.rt.cds.exception.CDSRuntimeException.MessageKeys;
import com.sap.gateway.v4.rt.core.ApplyTransformationsPerGroup;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.ex.ODataRuntimeException;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.uri.UriInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves one request: builds the CDS statements through QueryHelperV4 and CDSQueryGenerator, runs
 * them and turns the rows into entities through ResultSetProcessor. The entity info of the last
 * generated statement is kept for reading its rows.
 */
public class ODataToCDSProcessor {

	static final Logger logger = LoggerFactory.getLogger(ODataToCDSProcessor.class);
	public Boolean isStreaming = false;
	public Long pageSize;
	/**
	 * When non-null, replaces the $skip of the URI.
	 */
	public Long pageSkip;
	/**
	 * When non-null, replaces the $top of the URI.
	 */
	public Long pageTop;
	/**
	 * Set by generateCDSStatement to the helper's root EntityInfo and read by every later method.
	 */
	private EntityInfo eInfo;

	/**
	 * Returns the data statement and, for $count=true, the count statement (else null). Paging
	 * values, when set, take the place of $top and $skip.
	 */
	public List<String> generateCDSStatement(UriInfo uriInfo, ODataRequest request,
			List<ApplyTransformationsPerGroup> applyTrafoList) throws CDSRuntimeException {
		QueryHelperV4 queryHelper = new QueryHelperV4(uriInfo, request, applyTrafoList);
		// E.g. pageTop 20 with $top=5 in the URI gives 20; with pageTop null and no $top, the
		// value is null.
		queryHelper.setTopValue(pageTop != null ? pageTop
				: uriInfo.getTopOption() != null ? Long.valueOf(uriInfo.getTopOption().getValue()) : null);
		queryHelper.setSkipValue(pageSkip != null ? pageSkip
				: uriInfo.getSkipOption() != null ? Long.valueOf(uriInfo.getSkipOption().getValue()) : null);
		eInfo = queryHelper.getEntityInfo();
		String sql = new CDSQueryGenerator(queryHelper).generateSQl();
		String countSql = null;
		// The count statement is the same query with count star set on the innermost entity of the
		// navigation chain, found by following getEntityNavigated down to its end.
		if (uriInfo.getCountOption() != null && uriInfo.getCountOption().getValue()) {
			EntityInfo last = eInfo;
			while (last.getEntityNavigated() != null) {
				last = last.getEntityNavigated();
			}
			last.setCountStar(true);
			countSql = new CDSQueryGenerator(queryHelper).generateSQl();
			// Reset so that eInfo, kept for reading rows, again describes the data statement.
			last.setCountStar(false);
		}
		logger.debug("CDS statement: " + sql);
		return Arrays.asList(sql, countSql);
	}

	public ResultSet execute(String sql, Connection conn, ODataRequest request, SAPStatistics timings)
			throws CDSRuntimeException {
		long start = System.currentTimeMillis();
		try {
			// The statement is left open here; the result set goes back to the caller, and the
			// streaming path closes it together with the connection in hasNext.
			return conn.createStatement().executeQuery(sql);
		} catch (SQLException e) {
			logger.error("Error while running CDS statement: " + sql, e);
			throw new CDSRuntimeException(MessageKeys.QUERY_FAILED, "Error while running the query::" + e.getMessage(),
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), HeaderUtil.getlocale(request), e);
		} finally {
			// Runs in finally, so the time of a failed query is recorded as well.
			timings.addTimings("db", System.currentTimeMillis() - start);
		}
	}

	public EntityCollection processResultSet(ResultSet result, Connection conn, ODataRequest request)
			throws CDSRuntimeException {
		try {
			// A new ResultSetProcessor reads all rows against the EntityInfo of the last generated
			// statement.
			return new ResultSetProcessor(request).toEntityCollection(result, eInfo);
		} catch (SQLException | IOException e) {
			logger.error(e.getMessage(), e);
			throw new CDSRuntimeException(MessageKeys.QUERY_FAILED, "Error while reading the result::" + e.getMessage(),
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), HeaderUtil.getlocale(request), e);
		}
	}

	/**
	 * Reads ahead one entity into the processor; once the rows are used up, the result set and the
	 * connection are closed.
	 */
	public boolean hasNext(ResultSet result, ResultSetProcessor rsp, Connection conn) {
		try {
			// Reads ahead only when no entity is waiting and the last row has not been reached, so
			// calling hasNext repeatedly without getEntity does not skip an entity.
			if (rsp.getCompleteStreamEntity() == null && !rsp.getIsLastRow()) {
				rsp.setCompleteStreamEntity(rsp.toEntity(result, eInfo));
			}
			// With no entity left, the result set and the connection are closed; the isClosed
			// check keeps later calls from closing them again.
			if (rsp.getCompleteStreamEntity() == null && !conn.isClosed()) {
				result.close();
				conn.close();
			}
			return rsp.getCompleteStreamEntity() != null;
		} catch (SQLException | IOException e) {
			logger.error(e.getMessage(), e);
			// SQL and IO failures are rethrown unchecked, since this boolean method declares no
			// checked exception.
			throw new ODataRuntimeException(e);
		}
	}

	public Entity getEntity(ResultSetProcessor rsp) {
		// Hands out the waiting entity and clears it, so the next hasNext reads the following one.
		Entity entity = rsp.getCompleteStreamEntity();
		rsp.setCompleteStreamEntity(null);
		return entity;
	}
}
