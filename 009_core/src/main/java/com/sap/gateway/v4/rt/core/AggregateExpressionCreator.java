/*
 * Builds an aggregate expression string from a property and an aggregate method name.
 */
package com.sap.gateway.v4.rt.core;

public interface AggregateExpressionCreator {
	
	public String createAggregateExpression(String property, String aggregateMethod);

}
