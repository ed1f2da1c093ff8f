/*
 * Mutable wrapper around one filter expression string; the no-argument constructor leaves it null
 * until setExpression() is called.
 */
package com.sap.gateway.v4.rt.cds.util;

/**
 * Class to represent the filters in URL
 *
 */
public class CDSFilter {

	private String Expression;

	public CDSFilter() {

	}

	public String getExpression() {
		return Expression;
	}

	public void setExpression(String expression) {
		this.Expression = expression;
	}

	public CDSFilter(String expression) {
		this.Expression = expression;

	}

}
