package com.sap.gateway.v4.rt.core.apply;

import java.util.ArrayList;
import java.util.List;

/**
 * One level of the projection a $apply yields: its properties ("p" or "expr AS alias") and one
 * child per navigation property that the grouping reaches.
 */
public class ApplyExpandNode {

	private final String name;
	private final List<String> properties = new ArrayList<String>();
	private final List<ApplyExpandNode> children = new ArrayList<ApplyExpandNode>();

	ApplyExpandNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<String> getProperties() {
		return properties;
	}

	public List<ApplyExpandNode> getChildren() {
		return children;
	}

	/**
	 * Adds a property along its path: the last segment goes to the node the others lead to.
	 */
	void addProperty(List<String> path) {
		ApplyExpandNode node = this;
		for (String segment : path.subList(0, path.size() - 1)) {
			ApplyExpandNode child = null;
			for (ApplyExpandNode candidate : node.children) {
				if (candidate.name.equals(segment)) {
					child = candidate;
				}
			}
			if (child == null) {
				child = new ApplyExpandNode(segment);
				node.children.add(child);
			}
			node = child;
		}
		node.properties.add(path.get(path.size() - 1));
	}
}
