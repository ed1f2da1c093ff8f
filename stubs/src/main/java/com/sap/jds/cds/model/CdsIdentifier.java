/* Stand-in for the CDS model library (not served by any registry): the name of a CDS artifact,
 * such as "ns::Ctx.Orders", in the schema (container) that holds it; for an annotation, its name. */
package com.sap.jds.cds.model;

public class CdsIdentifier {

	private final String schema;
	private final String name;

	public CdsIdentifier(String schema, String name) {
		this.schema = schema;
		this.name = name;
	}

	public String getSchema() {
		return schema;
	}

	/** The last segment of the name: "Orders" for "ns::Ctx.Orders". */
	public String getEntityName() {
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public String getTableName() {
		return name;
	}
}
