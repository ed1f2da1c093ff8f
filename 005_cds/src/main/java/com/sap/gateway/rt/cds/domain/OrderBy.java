package com.sap.gateway.rt.cds.domain;

/**
 * One $orderby item: the property, its direction and the alias the statement orders by.
 */
public class OrderBy {
	private String propertyName;
	private boolean descending;
	private String aliasName;

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
	public boolean isDescending() {
		return descending;
	}
	public void setDescending(boolean descending) {
		this.descending = descending;
	}
	public String getAliasName() {
		return aliasName;
	}
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}
}
