/*
 * Answers collection, entity, count and $value reads by building SQL through a fresh
 * ODataToJDBCProcessor for each call and turning its result sets into Olingo entities. Each
 * processor gets the connection and schema kept in JDBCUtil, and a list of table descriptions
 * rebuilt from the model on every call, so the names it queries are the entity set, key and
 * navigation names of that model. A collection read with $count=true queries the database twice:
 * once for the rows and once, with its own processor, for the count over the path and $filter
 * alone.
 */
package com.sap.gateway.v4.rt.jdbc.core;

import com.sap.gateway.v4.rt.api.ReadEntityCollectionResultType;
import com.sap.gateway.v4.rt.api.ReadEntityResultType;
import com.sap.gateway.v4.rt.core.BaseDataProvider;
import com.sap.gateway.v4.rt.jdbc.util.DBODataArtifact;
import com.sap.gateway.v4.rt.jdbc.util.JDBCUtil;
import com.sap.gateway.v4.rt.jdbc.util.Navigation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.edm.provider.CsdlEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlReferentialConstraint;
import org.apache.olingo.commons.api.ex.ODataException;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceProperty;

/**
 * Reads entities and entity collections from the database that JDBCUtil holds, through
 * ODataToJDBCProcessor, over the tables of the model it is given: each entity set is a table, each
 * navigation property with its referential constraints a link between their columns.
 */
public class JDBCDataProvider extends BaseDataProvider {

	/**
	 * The model that artifacts() reads on every request; its entity set names serve as table names
	 * and its property names as column names.
	 */
	private final CsdlEdmProvider edmProvider;

	public JDBCDataProvider(CsdlEdmProvider edmProvider) {
		this.edmProvider = edmProvider;
	}

	@Override
	public ReadEntityCollectionResultType readEntityCollection(UriInfo uriInfo, ODataRequest request)
			throws ODataApplicationException {
		EntityCollection collection = read(uriInfo);
		if (uriInfo.getCountOption() != null && uriInfo.getCountOption().getValue()) {
			collection.setCount(countEntitySet(uriInfo, request));
		}
		return new ReadEntityCollectionResultType(collection, true, false, true, true, true, true);
	}

	/**
	 * The rows that the path and $filter select, whatever $top and $skip.
	 */
	@Override
	public int countEntitySet(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		ODataToJDBCProcessor processor = processor();
		String sql = processor.modifySQLForFilter(processor.formSQLQueryForMasterTable(uriInfo), uriInfo.getFilterOption());
		// Wrapping keeps $orderby, $top and $skip out of the count, and the query holds the same
		// markers as the filtered master query, so the values execute binds fit it: SELECT
		// COUNT(*) FROM (SELECT * FROM (...) F WHERE ...) C.
		ResultSet rs = processor.execute(List.of("SELECT COUNT(*) FROM (" + sql + ") C")).get(0);
		try {
			// An aggregate without GROUP BY yields exactly one row, and closing the statement also
			// closes rs.
			rs.next();
			int count = rs.getInt(1);
			rs.getStatement().close();
			return count;
		} catch (SQLException e) {
			throw new ODataApplicationException(e.getMessage(), HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
					Locale.ENGLISH, e);
		}
	}

	/**
	 * The value of the property before $value in the addressed row; null without a row.
	 */
	@Override
	public Object readPrimitiveValue(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		List<Entity> entities = read(uriInfo).getEntities();
		List<UriResource> path = uriInfo.getUriResourceParts();
		// The last segment is $value and the one before it names the property; the master query
		// skips property and $value segments, so the rows are those of the entity addressed before
		// them.
		String property = ((UriResourceProperty) path.get(path.size() - 2)).getProperty().getName();
		// Only the first row is used.
		return entities.isEmpty() ? null : entities.get(0).getProperty(property).getValue();
	}

	/**
	 * No row gives a null entity, which the processor answers with 404.
	 */
	@Override
	public ReadEntityResultType readEntity(UriInfo uriInfo, ODataRequest request) throws ODataApplicationException {
		List<Entity> entities = read(uriInfo).getEntities();
		return new ReadEntityResultType(entities.isEmpty() ? null : entities.get(0), true, false, true, true, false, true);
	}

	/**
	 * A new processor per call, because a processor keeps per-request state, its parameter list,
	 * master artifact and expanded navigations, which a shared one would mix between requests.
	 */
	private ODataToJDBCProcessor processor() throws ODataApplicationException {
		ODataToJDBCProcessor processor = new ODataToJDBCProcessor();
		processor.initialize(JDBCUtil.getSchema(), JDBCUtil.getConn(), artifacts());
		return processor;
	}

	/**
	 * The steps run in this order because each narrows the SQL of the step before and adds its
	 * parameter values after those already taken, matching the order of the markers in the text.
	 */
	private EntityCollection read(UriInfo uriInfo) throws ODataApplicationException {
		ODataToJDBCProcessor processor = processor();
		String sql = processor.formSQLQueryForMasterTable(uriInfo);
		sql = processor.modifySQLForFilter(sql, uriInfo.getFilterOption());
		sql = processor.modifySQLForOrderBy(sql, uriInfo.getOrderByOption());
		sql = processor.modifySQLForTopSkip(sql, uriInfo.getTopOption(), uriInfo.getSkipOption());
		List<String> sqls = new ArrayList<>();
		sqls.add(sql);
		// The expand queries wrap the final master query, $top and $skip included, so they read
		// only targets of the rows returned; processResultSet expects them after the master query,
		// in the order formExpandSQLQueries gives them.
		sqls.addAll(processor.formExpandSQLQueries(sql, uriInfo.getExpandOption()));
		return processor.processResultSet(processor.execute(sqls), uriInfo);
	}

	/**
	 * Each entity set becomes an artifact named after the set and keyed by its type's key
	 * properties, with one navigation per navigation property; model errors are answered with 500.
	 */
	private List<DBODataArtifact> artifacts() throws ODataApplicationException {
		try {
			List<DBODataArtifact> artifacts = new ArrayList<>();
			for (CsdlEntitySet set : edmProvider.getEntityContainer().getEntitySets()) {
				CsdlEntityType type = edmProvider.getEntityType(set.getTypeFQN());
				DBODataArtifact artifact = new DBODataArtifact(set.getName())
						.keys(type.getKey().stream().map(CsdlPropertyRef::getName).toArray(String[]::new));
				for (CsdlNavigationProperty property : type.getNavigationProperties()) {
					List<CsdlReferentialConstraint> constraints = property.getReferentialConstraints();
					// The navigation's target is the entity type name, and each constraint's
					// property and referenced property are paired by position: a constraint
					// CUST_ID to ID gives source [CUST_ID] and target [ID].
					artifact.navigation(new Navigation(property.getTypeFQN().getName(),
							constraints.stream().map(CsdlReferentialConstraint::getProperty).collect(Collectors.toList()),
							constraints.stream().map(CsdlReferentialConstraint::getReferencedProperty)
									.collect(Collectors.toList())).name(property.getName()));
				}
				artifacts.add(artifact);
			}
			return artifacts;
		} catch (ODataException e) {
			throw new ODataApplicationException(e.getMessage(), HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
					Locale.ENGLISH, e);
		}
	}
}
