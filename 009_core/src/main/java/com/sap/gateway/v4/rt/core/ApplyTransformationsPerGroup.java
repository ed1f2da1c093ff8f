/*
 * Collects what one group of $apply transformations produces: aggregate, compute and filter
 * expression strings, grouping property names and an optional expand node. Each adder appends in
 * call order and keeps duplicates. A list of these objects is what processApply returns.
 */
package com.sap.gateway.v4.rt.core;

import com.sap.gateway.v4.rt.core.apply.ApplyExpandNode;

import java.util.ArrayList;
import java.util.List;

public class ApplyTransformationsPerGroup  {
	
	private List<String> aggregateExpressions = new ArrayList<String>();
	private List<String> computeExpressions = new ArrayList<String>();
	private List<String> filterExpressions = new ArrayList<String>();
	/**
	 * Null until setApplyExpandNode is called; a later call replaces the earlier node.
	 */
	private ApplyExpandNode applyExpandNode;
	private List<String> groupingProperties = new ArrayList<String>();
	
	public void addAggregateExpression(String aggregateExpression) {
		aggregateExpressions.add(aggregateExpression);
	}
	
	public void addComputeExpression(String computeExpression) {
		computeExpressions.add(computeExpression);
	}
	
	public void addFilterExpression(String filterExpression) {
		filterExpressions.add(filterExpression);
	}
	
	public void addGroupingProperty(String property) {
		groupingProperties.add(property);
	}
	
	public void setApplyExpandNode(ApplyExpandNode aen) {
		applyExpandNode = aen;
	}
	
	public ApplyExpandNode getApplyExpandNode() {
		return applyExpandNode;
	}
	
	/**
	 * Each getter returns the field's own list rather than a copy, so a caller's changes alter
	 * this object.
	 */
	public List<String> getAggregateExpressions() {
		return aggregateExpressions;
	}
	
	public List<String> getComputeExpressions() {
		return computeExpressions;
	}
	
	public List<String> getFilterExpressions() {
		return filterExpressions;
	}
	
	public List<String> getGroupingProperties() {
		return groupingProperties;
	}

}
