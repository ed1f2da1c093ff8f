/*
 * Every getter goes through schema(), which builds the whole model once and caches it, so tables
 * changed later stay unseen for the life of the provider. Table, set and type names come from
 * DBODataArtifact, the class JDBCDataProvider uses to turn this model back into tables, which
 * keeps the names of both sides in step. Entity types and sets are found by simple name alone.
 */
package com.sap.gateway.v4.rt.jdbc.edm;

import com.sap.gateway.v4.rt.api.AbstractEdmProvider;
import com.sap.gateway.v4.rt.jdbc.util.DBODataArtifact;
import com.sap.gateway.v4.rt.jdbc.util.JDBCUtil;
import com.sap.gateway.v4.rt.jdbc.util.Navigation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationPropertyBinding;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlReferentialConstraint;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.ex.ODataException;

/**
 * Builds the model, on first use, from the database that JDBCUtil holds: one entity type and entity
 * set per table with a primary key, its columns as properties and its foreign keys as navigation
 * properties named after the constraint. When JDBCUtil holds no connection, one is taken from the
 * container's DataSource java:comp/env/jdbc/odata, and the schema from the system property
 * jdbc.schema, else the connection's current schema.
 */
public class JDBCEdmProvider extends AbstractEdmProvider {

	private static final String NAMESPACE = "JDBC";
	private static final FullQualifiedName CONTAINER = new FullQualifiedName(NAMESPACE, "Container");
	/**
	 * Null until the first call to schema(), then set once under its lock.
	 */
	private CsdlSchema schema;

	@Override
	public List<CsdlSchema> getSchemas() throws ODataException {
		return Collections.singletonList(schema());
	}

	@Override
	public CsdlEntityContainer getEntityContainer() throws ODataException {
		return schema().getEntityContainer();
	}

	@Override
	public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName name) throws ODataException {
		// A null name or this container's name gives its info; any other name gives null.
		return name == null || CONTAINER.equals(name) ? new CsdlEntityContainerInfo().setContainerName(CONTAINER) : null;
	}

	@Override
	public CsdlEntitySet getEntitySet(FullQualifiedName container, String name) throws ODataException {
		return getEntityContainer().getEntitySet(name);
	}

	@Override
	public CsdlEntityType getEntityType(FullQualifiedName name) throws ODataException {
		return schema().getEntityType(name.getName());
	}

	/**
	 * Synchronized so that concurrent first calls build the model only once.
	 */
	private synchronized CsdlSchema schema() throws ODataException {
		if (schema == null) {
			try {
				DatabaseMetaData md = connection().getMetaData();
				String dbSchema = JDBCUtil.getSchema();
				List<String> tables = new ArrayList<>();
				// Null table types take every type the driver lists, views included.
				try (ResultSet rs = md.getTables(null, dbSchema, null, null)) {
					while (rs.next()) {
						tables.add(rs.getString("TABLE_NAME"));
					}
				}
				List<CsdlEntityType> types = new ArrayList<>();
				List<CsdlEntitySet> sets = new ArrayList<>();
				for (String table : tables) {
					// Sorting by KEY_SEQ puts key columns in key order whatever order the rows
					// come in: KEY_SEQ 2 for A and 1 for B gives keys [B, A].
					TreeMap<Short, String> keys = new TreeMap<>();
					try (ResultSet rs = md.getPrimaryKeys(null, dbSchema, table)) {
						while (rs.next()) {
							keys.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
						}
					}
					// an entity type needs a key, so tables and views without a primary key are left out
					if (keys.isEmpty()) {
						continue;
					}
					DBODataArtifact artifact = new DBODataArtifact(table).keys(keys.values().toArray(new String[0]));
					List<CsdlNavigationPropertyBinding> bindings = new ArrayList<>();
					try (ResultSet rs = md.getImportedKeys(null, dbSchema, table)) {
						// the rows of several keys to one table come in turns, by KEY_SEQ
						Map<String, Navigation> navigations = new HashMap<>();
						while (rs.next()) {
							Navigation navigation = navigations.get(rs.getString("FK_NAME"));
							// KEY_SEQ 1 starts a foreign key; its later columns, found again by
							// FK_NAME, extend the same lists, since the Navigation keeps the lists
							// it was built with.
							if (rs.getShort("KEY_SEQ") == 1) {
								String target = rs.getString("PKTABLE_NAME");
								// The target type is the target table plus _type, as
								// DBODataArtifact names it; without an FK_NAME the navigation
								// keeps that type name as its name.
								navigation = new Navigation(new DBODataArtifact(target).getEntityTypeName(), new ArrayList<>(), new ArrayList<>());
								if (rs.getString("FK_NAME") != null) {
									navigation.name(rs.getString("FK_NAME"));
								}
								artifact.navigation(navigation);
								navigations.put(rs.getString("FK_NAME"), navigation);
								// The binding's target is the table name, which is also that
								// table's entity set name.
								bindings.add(new CsdlNavigationPropertyBinding().setPath(navigation.getName()).setTarget(target));
							}
							navigation.getSourceProperties().add(rs.getString("FKCOLUMN_NAME"));
							navigation.getTargetProperties().add(rs.getString("PKCOLUMN_NAME"));
						}
					}
					types.add(entityType(md, dbSchema, artifact));
					sets.add(new CsdlEntitySet().setName(artifact.getEntitySetName())
							.setType(new FullQualifiedName(NAMESPACE, artifact.getEntityTypeName()))
							.setNavigationPropertyBindings(bindings));
				}
				schema = new CsdlSchema().setNamespace(NAMESPACE).setEntityTypes(types).setEntityContainer(
						new CsdlEntityContainer().setName(CONTAINER.getName()).setEntitySets(sets));
			} catch (NamingException | SQLException e) {
				throw new ODataException("Error while reading the database model: " + e.getMessage(), e);
			}
		}
		return schema;
	}

	private static CsdlEntityType entityType(DatabaseMetaData md, String dbSchema, DBODataArtifact artifact)
			throws SQLException {
		List<CsdlProperty> properties = new ArrayList<>();
		// Columns come in the order getColumns gives them, and their names become property names,
		// which the SQL side uses as column names.
		try (ResultSet rs = md.getColumns(null, dbSchema, artifact.getArtifactName(), null)) {
			while (rs.next()) {
				EdmPrimitiveTypeKind kind = kind(rs.getInt("DATA_TYPE"));
				CsdlProperty property = new CsdlProperty().setName(rs.getString("COLUMN_NAME"))
						.setType(kind.getFullQualifiedName())
						.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
				if (kind == EdmPrimitiveTypeKind.Decimal) {
					// NUMERIC(10,2) gives precision 10 and scale 2.
					property.setPrecision(rs.getInt("COLUMN_SIZE")).setScale(rs.getInt("DECIMAL_DIGITS"));
				}
				properties.add(property);
			}
		}
		List<CsdlPropertyRef> keys = new ArrayList<>();
		for (String key : artifact.getKeys()) {
			keys.add(new CsdlPropertyRef().setName(key));
		}
		List<CsdlNavigationProperty> navigationProperties = new ArrayList<>();
		for (Navigation navigation : artifact.getNavigations()) {
			List<CsdlReferentialConstraint> constraints = new ArrayList<>();
			// Constraint i pairs source column i with target column i, the pairing
			// JDBCDataProvider reads back.
			for (int i = 0; i < navigation.getSourceProperties().size(); i++) {
				constraints.add(new CsdlReferentialConstraint().setProperty(navigation.getSourceProperties().get(i))
						.setReferencedProperty(navigation.getTargetProperties().get(i)));
			}
			navigationProperties.add(new CsdlNavigationProperty().setName(navigation.getName())
					.setType(new FullQualifiedName(NAMESPACE, navigation.getTargetType()))
					.setReferentialConstraints(constraints));
		}
		return new CsdlEntityType().setName(artifact.getEntityTypeName()).setProperties(properties).setKey(keys)
				.setNavigationProperties(navigationProperties);
	}

	/**
	 * Any type not listed, such as VARCHAR, CLOB or a vendor type, becomes String; TIMESTAMP maps
	 * to DateTimeOffset.
	 */
	private static EdmPrimitiveTypeKind kind(int sqlType) {
		switch (sqlType) {
		case Types.BIT:
		case Types.BOOLEAN:
			return EdmPrimitiveTypeKind.Boolean;
		case Types.TINYINT:
			return EdmPrimitiveTypeKind.SByte;
		case Types.SMALLINT:
			return EdmPrimitiveTypeKind.Int16;
		case Types.INTEGER:
			return EdmPrimitiveTypeKind.Int32;
		case Types.BIGINT:
			return EdmPrimitiveTypeKind.Int64;
		case Types.REAL:
			return EdmPrimitiveTypeKind.Single;
		case Types.FLOAT:
		case Types.DOUBLE:
			return EdmPrimitiveTypeKind.Double;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return EdmPrimitiveTypeKind.Decimal;
		case Types.DATE:
			return EdmPrimitiveTypeKind.Date;
		case Types.TIME:
			return EdmPrimitiveTypeKind.TimeOfDay;
		case Types.TIMESTAMP:
			return EdmPrimitiveTypeKind.DateTimeOffset;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return EdmPrimitiveTypeKind.Binary;
		default:
			return EdmPrimitiveTypeKind.String;
		}
	}

	/**
	 * Looks up a connection only while JDBCUtil holds none, and is called only from the
	 * synchronized schema(); conn.getSchema() is evaluated even when jdbc.schema is set.
	 */
	private static Connection connection() throws NamingException, SQLException {
		if (JDBCUtil.getConn() == null) {
			Connection conn = ((DataSource) new InitialContext().lookup("java:comp/env/jdbc/odata")).getConnection();
			JDBCUtil.setConn(conn);
			JDBCUtil.setSchema(System.getProperty("jdbc.schema", conn.getSchema()));
		}
		return JDBCUtil.getConn();
	}
}
