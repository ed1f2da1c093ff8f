/*
 * Serves OData read requests from a JDBC source. Each read gets a connection through a lazily
 * created CDSDataSourceParam and sets its locale from the request. It then has the shared
 * ODataToCDSProcessor generate SQL from the URI, runs the SQL and turns the rows into Olingo
 * entities. Each generated statement list carries the data query first and an optional count query
 * second. Paging values computed by the base class are copied into the processor's fields before
 * SQL is generated. The connection is kept in a field and closed in each method's finally block,
 * except when an entity iterator is returned to read rows later; create, update, delete,
 * readPrimitiveCollection and readPrimitiveValue are refused with 501.
 */
package com.sap.gateway.v4.rt.cds;

import com.sap.gateway.v4.rt.api.DataSourceParams;
import com.sap.gateway.v4.rt.api.ReadEntityCollectionIteratorResultType;
import com.sap.gateway.v4.rt.api.ReadEntityCollectionResultType;
import com.sap.gateway.v4.rt.api.ReadEntityResultType;
import com.sap.gateway.v4.rt.api.internal.TransactionParams;
import com.sap.gateway.v4.rt.api.util.HeaderUtil;
import com.sap.gateway.v4.rt.api.util.SAPStatistics;
import com.sap.gateway.v4.rt.cds.api.CDSDSParams;
import com.sap.gateway.v4.rt.cds.edm.CDSEdmProvider;
import com.sap.gateway.v4.rt.cds.exception.CDSRuntimeException;
import com.sap.gateway.v4.rt.cds.exception.CDSRuntimeException.MessageKeys;
import com.sap.gateway.v4.rt.core.ApplyTransformationsPerGroup;
import com.sap.gateway.v4.rt.core.BaseDataProvider;
import com.sap.gateway.v4.rt.core.ExpandAliases;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.EntityIterator;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlEdmProvider;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.deserializer.DeserializerResult;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResourceProperty;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDSDataProvider extends BaseDataProvider {

	/**
	 * Shared by all methods: each read assigns it and closes it in its finally block. The
	 * anonymous iterator in readEntityCollectionIterator reads this field each time hasNext runs,
	 * not the value it held when the iterator was built.
	 */
	private Connection conn = null;
	private ODataToCDSProcessor cdsprocessor;
	private CDSEdmProvider edmProvider;
	private CDSDataSourceParam cdsDSTparam;
	final static Logger logger = LoggerFactory.getLogger(CDSDataProvider.class);
	/**
	 * Accumulates timings for the life of this provider: connection setup is added under "db" and
	 * every processor execute call receives this object too; getStatistics hands out this same
	 * instance.
	 */
	private SAPStatistics timings = new SAPStatistics();

	public CDSDataProvider(ODataToCDSProcessor cdsProcessor, CsdlEdmProvider edmProvider) {
		super();
		this.cdsprocessor = cdsProcessor;
		// The cast throws ClassCastException for any other CsdlEdmProvider, because
		// CDSDataSourceParam is built from a CDSEdmProvider.
		this.edmProvider = (CDSEdmProvider) edmProvider;
	}

	public CDSDataProvider(CsdlEdmProvider edmProvider) {
		this(new ODataToCDSProcessor(), edmProvider);
	}

	/**
	 * Gets the connection through getDSParams, which may reuse a cached open one, then applies the
	 * request's locale. A null request skips the locale step. The time for both steps is recorded
	 * under "db", and a failure setting the locale becomes a 500 CDSRuntimeException.
	 */
	private final Connection getConnection(ODataRequest request) throws ODataApplicationException {
		long start = System.currentTimeMillis();
		Connection conn = ((CDSDSParams) getDSParams()).getConnection();

		if (request != null) {
			try {
				setLocale(conn, request);
			} catch (SQLClientInfoException e) {
				logger.error(e.getMessage(), e);
				throw new CDSRuntimeException(MessageKeys.INTERNAL_ERROR,
						"Error while setting the Locale::" + e.getMessage(),
						HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), HeaderUtil.getlocale(request), e);
			}
		}
		timings.addTimings("db", System.currentTimeMillis() - start);
		return conn;
	}

	public final SAPStatistics getStatistics() {
		return this.timings;
	}

	/**
	 * Not final, so a subclass can override it. With true returned here, readEntityCollection
	 * skips its page-size check and next-link step, while readEntityCollectionIterator still
	 * applies its own.
	 */
	public Boolean isStreaming() {
		return true;
	}

	public final ReadEntityCollectionResultType readEntityCollection(final UriInfo uriInfo, ODataRequest request)
			throws ODataApplicationException {

		try {
			conn = getConnection(request);

			List<ApplyTransformationsPerGroup> applyTrafoList = null;

			// Stored on the shared processor before any SQL is generated, because the same
			// processor object serves every read method of this provider.
			cdsprocessor.isStreaming = isStreaming();
			// Server Page Size Validation
			if (!isStreaming() && (getPageSize(uriInfo) != null) && (getPageSize(uriInfo) <= 0)) {
				throw new CDSRuntimeException(MessageKeys.SERVER_PAGE_SIZE,
						"Server page size should be a positive Integer", HttpStatusCode.BAD_REQUEST.getStatusCode(),
						HeaderUtil.getlocale(request));
			}

			// computePageValues derives page size, skip and top in the base class, and they are
			// copied into the processor for SQL generation. Without a page size the processor's
			// paging fields are not touched here, so they keep whatever an earlier call set.
			if (getPageSize(uriInfo) != null) {
				this.computePageValues(uriInfo, request);
				cdsprocessor.pageSize = this.getServerPageSize();
				cdsprocessor.pageSkip = this.getPageSkip();
				cdsprocessor.pageTop = this.getPageTop();
			}

			try {
	            CDSExpressionVisitor overallVisitor = new CDSExpressionVisitor();
	            // Apply a custom transformation closure for AVERAGE/COUNT_DISTINCT as they have to be translated differently.
	            applyTrafoList = processApply(uriInfo, overallVisitor, (expression, method) -> {
	            	// Maps an operand and an aggregate name to SQL text. Example: ("price",
	            	// "AVERAGE") gives "AVG(price)", ("id", "COUNT_DISTINCT") gives "COUNT(
	            	// DISTINCT id)", and ("qty", "SUM") gives "SUM(qty)".
	            	if (method.equals("AVERAGE")) {
	            		method = "AVG";
	            	} else if (method.equals("COUNT_DISTINCT")){
	            		return "COUNT( DISTINCT " + expression + ')';
	            	}
	            	return method + '(' + expression + ')';
	            }, ExpandAliases.ExpandAlias.UNTILNEXTGROUP);
			} catch (ExpressionVisitException e) {
				logger.error(e.getMessage(), e);
	            throw new CDSRuntimeException(MessageKeys.INTERNAL_ERROR,
						"Error Occured While converting filter Expression::" + e.getMessage(),
						HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), HeaderUtil.getlocale(request), e);
			}

			// applyTrafoList stays null only if processApply returned null, and that null also
			// decides below whether the separate count query runs and the sixth flag of the
			// result.
			List<String> sqlList = cdsprocessor.generateCDSStatement( uriInfo, request, applyTrafoList );
			// The first generated statement is the data query, the second one the count query.
			String sql = sqlList.get(0);
			ResultSet result = cdsprocessor.execute(sql, conn, request, timings);

			EntityCollection ec = cdsprocessor.processResultSet(result, conn, request);
			// The count statement counts rows, not the groups of $apply: those are counted by the processor.
			if (applyTrafoList == null && sqlList.get(1) != null) {
				ResultSet rs = cdsprocessor.execute(sqlList.get(1), conn, request, timings);
				if (rs.next()) {
					ec.setCount(rs.getInt(1));
				}
			}

			// A page exactly as long as the server page size may have more rows behind it, so a
			// next link is added. Example: page size 50 with 50 entities gets a link, while 37
			// entities does not.
			if (!isStreaming() && ec.getEntities() != null && getServerPageSize() != null
					&& (ec.getEntities().size() == getServerPageSize())) {
				appendNextLink(ec, request);

			}

			return new ReadEntityCollectionResultType(ec, true, false, true, true, applyTrafoList == null, true);
		} catch (SQLException e) {
			// SQL errors from either query or from reading the count value all become a 500 here.
			throw new CDSRuntimeException(MessageKeys.INTERNAL_ERROR,
					"Error Occured while getting count value from result set ::" + e.getMessage(),
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), HeaderUtil.getlocale(request), e);
		} finally {
			try {
				// isClosed is checked because if getConnection threw, conn still holds the value
				// from an earlier call, which may already be closed, or is null.
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("Issue while closing connection Object", e);
			}
		}
	}

	public final ReadEntityResultType readEntity(UriInfo uriInfo, ODataRequest request)
			throws ODataApplicationException {
		try
		{
			conn = getConnection(request);
	
			cdsprocessor.isStreaming = isStreaming();
			List<String> sqlList = cdsprocessor.generateCDSStatement(uriInfo, request, null);
			String sql = sqlList.get(0);
			ResultSet result = cdsprocessor.execute(sql, conn, request, timings);
	
			EntityCollection ec = cdsprocessor.processResultSet(result, conn, request);
			// Zero rows maps to 404; with more than one row only the first entity is returned and
			// the rest are ignored.
			if (ec.getEntities().size() == 0) {
				logger.error("No entity found for CDS query: " + sql);
				throw new CDSRuntimeException(MessageKeys.NO_ENTITY_FOUND,
						"No entity found", HttpStatusCode.NOT_FOUND.getStatusCode(), HeaderUtil.getlocale(request));
			}
			return new ReadEntityResultType(ec.getEntities().get(0), true, true, true, true, true, true);
		} finally {
			try {
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("Issue while closing connection Object", e);
			}
		}	

	}

	/**
	 * The connection stays open after this returns because rows are read lazily through the
	 * iterator; hasNext is handed conn along with the result set. A failure here closes it. Unlike
	 * readEntityCollection, the page-size check here runs whether or not streaming is on.
	 */
	public final ReadEntityCollectionIteratorResultType readEntityCollectionIterator(UriInfo uriInfo,
			ODataRequest request) throws ODataApplicationException {
		cdsprocessor.isStreaming = isStreaming();
		// The check here rejects zero as well as negative sizes with a 400, as in
		// readEntityCollection.
		if (getPageSize(uriInfo) != null && (getPageSize(uriInfo) <= 0)) {
			throw new CDSRuntimeException(MessageKeys.SERVER_PAGE_SIZE,
					"Server page size should be a positive Integer", HttpStatusCode.BAD_REQUEST.getStatusCode(),
					HeaderUtil.getlocale(request));
		}
		if (getPageSize(uriInfo) != null) {
			this.computePageValues(uriInfo, request);
			cdsprocessor.pageSize = this.getServerPageSize();
			cdsprocessor.pageSkip = this.getPageSkip();
			cdsprocessor.pageTop = this.getPageTop();
		}
		// SQL is generated before the connection is taken, so a failure here happens before any
		// connection is opened by this call and the finally block below does not run.
		List<String> sqlList = cdsprocessor.generateCDSStatement(uriInfo, request, null);
		String sql = sqlList.get(0);	
		conn = getConnection(request);
		// Set to true only after the result object is built; until then any exception makes the
		// finally block close the connection.
		boolean iterating = false;
		try{
			final ResultSet result = cdsprocessor.execute(sql, conn, request, timings);
			// Created once per request and used by both hasNext and next, so it carries the row
			// state between them.
			final ResultSetProcessor rsp = new ResultSetProcessor(request);		
			EntityIterator entityIterator = new EntityIterator() {
				public boolean hasNext() {
					return cdsprocessor.hasNext(result,rsp,conn);
				}

				@Override
				public Entity next() {
					// Only hasNext is handed the result set; next passes just rsp, so the two are
					// used in the usual hasNext-then-next order.
					return cdsprocessor.getEntity(rsp);
				}
			};
			if (getPageSize(uriInfo) != null) {
				// isBeforeFirst is false for a result set with no rows, so an empty result gets no
				// next link. When paging is active, any non-empty result gets one, whatever its
				// row count, since rows are not counted here.
				if (result.isBeforeFirst())
					appendNextLink(entityIterator, request);
			}
			// The count query runs on the same connection while the data result set is still open
			// and unread. Unlike readEntityCollection, counting here depends on $count=true rather
			// than on $apply.
			if (uriInfo.getCountOption() != null && uriInfo.getCountOption().getValue()) {
				String countSql = sqlList.get(1);

				if (countSql != null) {
					ResultSet rs = cdsprocessor.execute(countSql, conn, request, timings);
					if (rs.next()) {
						entityIterator.setCount(rs.getInt(1));
					}
				}
			}
			iterating = true;
			return new ReadEntityCollectionIteratorResultType(entityIterator, true, true, true, true, true, true);
		} catch (SQLException e) {
			// Any SQLException from the data query, isBeforeFirst or the count query ends up here
			// as a 500.
			throw new ODataApplicationException("Error While Appending Next Link", HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), HeaderUtil.getlocale(request), e);
		} finally {
			// Without an iterator to read the rows to their end, where it is closed, the connection
			// is closed here.
			try {
				if (!iterating && conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("Issue while closing connection Object", e);
			}
		}
	}

	/**
	 * Always logs and throws a 501 CDSRuntimeException; updateEntity, readPrimitiveCollection,
	 * deleteEntity and readPrimitiveValue behave the same way.
	 */
	public final Entity createEntity(UriInfo uriInfo, DeserializerResult entity, ODataRequest request)
			throws ODataApplicationException {
		CDSRuntimeException cdsRuntimeException = new CDSRuntimeException(MessageKeys.NOT_IMPLEMENTED,
				"Not Implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));
		logger.error("Not Implemented", cdsRuntimeException);
		throw cdsRuntimeException;
	}

	public final Entity updateEntity(UriInfo uriInfo, DeserializerResult entity, ODataRequest request)
			throws ODataApplicationException {
		CDSRuntimeException cdsRuntimeException = new CDSRuntimeException(MessageKeys.NOT_IMPLEMENTED,
				"Not Implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));
		logger.error("Not Implemented", cdsRuntimeException);
		throw cdsRuntimeException;
	}

	public Object readPrimitiveCollection(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		CDSRuntimeException cdsRuntimeException = new CDSRuntimeException(MessageKeys.NOT_IMPLEMENTED,
				"Not Implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));
		logger.error("Not Implemented", cdsRuntimeException);
		throw cdsRuntimeException;
	}

	public final void deleteEntity(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		CDSRuntimeException cdsRuntimeException = new CDSRuntimeException(MessageKeys.NOT_IMPLEMENTED,
				"Not Implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));
		logger.error("Not Implemented", cdsRuntimeException);
		throw cdsRuntimeException;
	}

	/**
	 * Reads one entity and picks the property named by the last URI segment. It returns a map with
	 * that property under "property". For an Edm.Stream property it also adds the JDBC column type
	 * under "propertyHANAType", plus a MIME type under "propertyMIMEType":
	 * application/octet-stream for BLOB and text/plain for NCLOB. Other column types get no MIME
	 * entry.
	 */
	public Object readPrimitive(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		Entity entity = null;
		Property property = null;
		Map<String, Object> propertyInformation =null;
		try {
			conn = getConnection(request);
			String octetStream = "application/octet-stream";
			String plainStream = "text/plain";
			cdsprocessor.isStreaming = isStreaming();
			List<String> sqlList = cdsprocessor.generateCDSStatement(uriInfo, request, null);
			String sql = sqlList.get(0);	
			ResultSet result = cdsprocessor.execute(sql, conn, request, timings);
	
			EntityCollection ec = cdsprocessor.processResultSet(result, conn, request);
			if (ec.getEntities().size() == 0) {
				logger.error("No entity found for CDS query: " + sql);
				throw new CDSRuntimeException(MessageKeys.NO_ENTITY_FOUND,
						"No entity found", HttpStatusCode.NOT_FOUND.getStatusCode(), HeaderUtil.getlocale(request));
			}
			entity = ec.getEntities().get(0);
			// The last resource segment must be a property segment; any other kind fails this cast
			// with ClassCastException.
			UriResourceProperty uriProperty = (UriResourceProperty) uriInfo.getUriResourceParts().get(uriInfo.getUriResourceParts().size() - 1);
			EdmProperty edmProperty = uriProperty.getProperty();
			property = entity.getProperty(edmProperty.getName());
	        if (property == null) {
				// Uses a fixed English locale, whereas the other errors here take the locale from
				// the request.
				throw new ODataApplicationException("No property found", HttpStatusCode.NOT_FOUND.getStatusCode(),
						Locale.ENGLISH);
	        }	
			propertyInformation = new HashMap<String,Object>();
			propertyInformation.put("property", property);
			if ((edmProperty.getType() != null)
					&& (edmProperty.getType().getFullQualifiedName().getFullQualifiedNameAsString()
							.equals("Edm.Stream"))) {
				try {
					ResultSetMetaData rsMetadata = result.getMetaData();
					int iCnt = 0;
					// JDBC columns are 1-based and iCnt is 0-based. Example: if the third column
					// matches, iCnt stops at 2 and getColumnType(3) is read. Columns are labelled
					// <path>ZZ<property>.
					for (iCnt = 0; iCnt < rsMetadata.getColumnCount(); iCnt++) {
						if (rsMetadata.getColumnLabel(iCnt + 1).endsWith("ZZ" + edmProperty.getName())) {
							break;
						}
					}
					// No column matches the property name
					if (iCnt >= rsMetadata.getColumnCount()) {
						// Returning here still runs the outer finally block, so the connection is
						// closed, and the map holds only the property.
						return propertyInformation;
					}
					int columnType = rsMetadata.getColumnType(iCnt + 1);
					propertyInformation.put("propertyHANAType", columnType);
					if (columnType == Types.BLOB) {
						propertyInformation.put("propertyMIMEType", octetStream);
					} else if (columnType == Types.NCLOB) {
						propertyInformation.put("propertyMIMEType", plainStream);
					}
				} catch (SQLException e) {
					// A metadata failure is only logged, and the map is returned without type
					// information.
					logger.error("Issue while reading data type from ResultSet", e);
				}	
			}
	} finally {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException e) {
			logger.error("Issue while closing connection Object", e);
		}
	}
			return propertyInformation;
	}

	public final Object readPrimitiveValue(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		CDSRuntimeException cdsRuntimeException = new CDSRuntimeException(MessageKeys.NOT_IMPLEMENTED,
				"Not Implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), HeaderUtil.getlocale(request));
		logger.error("Not Implemented", cdsRuntimeException);
		throw cdsRuntimeException;
	}

	/**
	 * Runs only the first generated statement and returns column 1 of its first row. The
	 * processor's streaming and paging fields are not set here, so they keep the values the last
	 * read left.
	 */
	public final int countEntitySet(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		try {
			conn = getConnection(request);
			List<String> sqlList = cdsprocessor.generateCDSStatement(uriInfo, request, null);
			String sql = sqlList.get(0);
			ResultSet result = cdsprocessor.execute(sql, conn, request, timings);
			result.next();
			return result.getInt(1);
		} catch (SQLException e) {
			logger.error("Issue while getting count value", e);
			throw new CDSRuntimeException(MessageKeys.INTERNAL_ERROR,
					"Error Occured while getting count value from result set ::" + e.getMessage(),
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), HeaderUtil.getlocale(request), e);
		} finally {
			try {
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("Issue while closing connection Object", e);
			}
		}	

	}

	/**
	 * getDSParams and getTSParams lazily create one shared CDSDataSourceParam, so data reads and
	 * transaction control go through the same cached connection wrapper.
	 */
	public final DataSourceParams getDSParams() {
		if(cdsDSTparam==null){
			cdsDSTparam=new CDSDataSourceParam(edmProvider);
		}
		return cdsDSTparam;
	}

	public final TransactionParams getTSParams() {
		if(cdsDSTparam==null){
			cdsDSTparam=new CDSDataSourceParam(edmProvider);
		}
		return cdsDSTparam;
	}
}
