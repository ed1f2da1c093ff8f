/*
 * Describes a link from a table's source columns to a target table's columns, paired by position,
 * with the target named by entity type; the name defaults to that type name until name() sets it.
 */
package com.sap.gateway.v4.rt.jdbc.util;

import java.util.ArrayList;
import java.util.List;

public class Navigation {
	String name;
	String targetType;
	List<String> sourceProperties;
	List<String> targetProperties;

	public Navigation(String targetType, String sourceProp, String targetProp) {
		sourceProperties = new ArrayList<>();
		targetProperties = new ArrayList<>();
		this.name = targetType;
		this.targetType = targetType;
		this.sourceProperties.add(sourceProp);
		this.targetProperties.add(targetProp);
	}

	/**
	 * Keeps the given lists rather than copies, so the caller can fill them after construction.
	 */
	public Navigation(String targetType, List<String> sourcePropList, List<String> targetPropList) {
		this.name = targetType;
		this.targetType = targetType;
		this.sourceProperties = sourcePropList;
		this.targetProperties = targetPropList;
	}

	public Navigation name(String name) {
		this.name = name;
		return this;
	}

	public String getName() {
		return name;
	}

	public String getTargetType() {
		return targetType;
	}

	public List<String> getSourceProperties() {
		return sourceProperties;
	}

	public List<String> getTargetProperties() {
		return targetProperties;
	}

}
