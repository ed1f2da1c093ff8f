/*
 * Lists the kinds a column can have; getType returns the constant's name, such as "Complex".
 */
package com.sap.gateway.rt.cds.domain;

public enum ColumnType {
	Complex,Primitive,Scalar;
	public String getType(){
		return this.toString();
	}
}
