/* Stand-in for the CDS model library (not served by any registry): imports artifacts from the
 * database's CDS catalog, CDS_ARTIFACT_DEFINITION(schema, name) and CDS_ANNOTATION_VALUES. In the
 * catalog an artifact has one row without ELEMENT_NAME (a derived type carries its TYPE_NAME there)
 * and one row per element: an association has a TARGET, any other element a TYPE_NAME, which is
 * either a DBColumn.Type or the dotted name of a structured or derived type. */
package com.sap.jds.cds.imp.db;

import com.sap.jds.cds.imp.CdsImporter;
import com.sap.jds.cds.model.CdsArtifact;
import com.sap.jds.cds.model.CdsArtifactKind;
import com.sap.jds.cds.model.CdsIdentifier;
import com.sap.jds.cds.model.DBColumn;
import com.sap.jds.cds.model.annotations.CdsAnnotation;
import com.sap.jds.cds.model.assoc.CdsCardinalityAssociation;
import com.sap.jds.cds.model.assoc.CdsEntityElement;
import com.sap.jds.cds.model.assoc.CdsField;
import com.sap.jds.cds.model.assoc.CdsForeignKeyAssociation;
import com.sap.jds.cds.model.assoc.CdsScalarTypeAssociation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class CdsDatabaseImporter implements CdsImporter {

	private final Connection conn;
	/** Artifacts already imported, by name, so that associations in a cycle share them. */
	private final Map<String, CdsArtifact> imported = new HashMap<String, CdsArtifact>();

	public CdsDatabaseImporter(Connection conn) {
		this.conn = conn;
	}

	@Override
	public CdsArtifact imp(CdsIdentifier identifier) throws SQLException {
		String schema = identifier.getSchema();
		String name = identifier.getTableName();
		CdsArtifact artifact = imported.get(name);
		if (artifact != null) {
			return artifact;
		}
		try (PreparedStatement stmt = conn.prepareStatement("SELECT * FROM CDS_ARTIFACT_DEFINITION(?,?) "
				+ "WHERE ARTIFACT_NAME = ? ORDER BY ELEMENT_NAME IS NOT NULL, POSITION")) {
			stmt.setString(1, schema);
			stmt.setString(2, name);
			stmt.setString(3, name);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("No CDS artifact " + name + " in schema " + schema);
			}
			artifact = new CdsArtifact(identifier, CdsArtifactKind.valueOf(rs.getString("ARTIFACT_KIND")));
			imported.put(name, artifact);
			do {
				String element = rs.getString("ELEMENT_NAME") == null ? artifact.getEntityName() : rs.getString("ELEMENT_NAME");
				String type = rs.getString("TYPE_NAME");
				String target = rs.getString("TARGET");
				boolean key = "TRUE".equals(rs.getString("IS_KEY"));
				boolean nullable = !"FALSE".equals(rs.getString("IS_NULLABLE"));
				if (target != null) {
					artifact.getAssociations().add(new CdsCardinalityAssociation(element,
							imp(new CdsIdentifier(schema, target)), rs.getInt("MIN_CARDINALITY"), rs.getInt("MAX_CARDINALITY")));
				} else if (type != null && !type.contains(".")) {
					artifact.getEntityElements().add(new CdsField(element, key, nullable, new DBColumn(element,
							DBColumn.Type.valueOf(type), rs.getInt("LENGTH"), rs.getInt("PRECISION"), rs.getInt("SCALE"))));
				} else if (type != null) {
					CdsArtifact typeArtifact = imp(new CdsIdentifier(schema, type));
					if (typeArtifact.getArtifactKind() == CdsArtifactKind.DERIVED_TYPE) {
						CdsField base = (CdsField) typeArtifact.getEntityElements().get(0);
						artifact.getEntityElements().add(new CdsScalarTypeAssociation(typeArtifact,
								new CdsField(element, key, nullable, base.getDbColumn())));
					} else {
						artifact.getEntityElements().add(new CdsForeignKeyAssociation(element, key, nullable, typeArtifact));
					}
				}
			} while (rs.next());
		}
		try (PreparedStatement stmt = conn.prepareStatement("SELECT ELEMENT_NAME, ANNOTATION_NAME, VALUE "
				+ "FROM CDS_ANNOTATION_VALUES WHERE SCHEMA_NAME = ? AND ARTIFACT_NAME = ?")) {
			stmt.setString(1, schema);
			stmt.setString(2, name);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				CdsAnnotation annotation = new CdsAnnotation(new CdsIdentifier(schema, rs.getString("ANNOTATION_NAME")),
						rs.getString("VALUE"));
				if (rs.getString("ELEMENT_NAME").isEmpty()) {
					artifact.getAnnotations().add(annotation);
				}
				for (CdsEntityElement element : artifact.getEntityElements()) {
					if (element.getName().equals(rs.getString("ELEMENT_NAME"))) {
						element.getAnnotations().add(annotation);
					}
				}
			}
		}
		return artifact;
	}
}
