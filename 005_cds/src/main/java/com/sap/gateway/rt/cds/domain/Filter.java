/*
 * Wraps one filter expression string, set through either constructor or the setter.
 */
package com.sap.gateway.rt.cds.domain;

public class Filter {
	private String Expression;

	public String getExpression() {
		return Expression;
	}

	public void setExpression(String expression) {
		Expression = expression;
	}

	public Filter(String expression) {
		Expression = expression;
	}

	public Filter() {
		super();
	}

}
