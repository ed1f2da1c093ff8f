/* Stand-in for the CDS model library (not served by any registry): the database column of an
 * element, with its type as named in the catalog's TYPE_NAME column; -1 means unset. */
package com.sap.jds.cds.model;

public class DBColumn implements Comparable<DBColumn> {

	public enum Type {
		INTEGER_64, BIGINT, INTEGER, SMALLINT, TINYINT, STRING, NVARCHAR, VARCHAR, BINARY_FLOAT, LARGE_BINARY,
		LARGE_STRING, NCLOB, CLOB, BINARY, BINARY2, BOOLEAN, DECIMAL, DECIMAL_FLOAT, REAL, DOUBLE, DATE, LOCAL_DATE,
		LOCAL_TIME, UTC_DATE_TIME, SECONDDATE, UTC_TIMESTAMP
	}

	private final String name;
	private final Type type;
	private final int size;
	private final int precision;
	private final int scale;

	public DBColumn(String name, Type type, int size, int precision, int scale) {
		this.name = name;
		this.type = type;
		this.size = size;
		this.precision = precision;
		this.scale = scale;
	}

	public Type getType() {
		return type;
	}

	public int getSize() {
		return size;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	@Override
	public int compareTo(DBColumn other) {
		return name.compareTo(other.name);
	}
}
