/*
 * Holds a key parameter as a plain name and text pair, set through chainable setters. Alias,
 * expression and referenced property are always reported as null.
 */
package com.sap.gateway.v4.rt.core;

import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;

public class UriParameterImpl implements UriParameter {
	String name;
	String text;

	public String getAlias() {
		return null;
	}

	@Override
	public String getText() {
		return text;
	}

	public Expression getExpression() {
		return null;
	}

	@Override
	public String getName() {
		return name;
	}
	

	public String getReferencedProperty() {
		return null;
	}

	public UriParameterImpl setName(String key) {
        this.name=key;
        return this;
	}

	public UriParameterImpl setText(String text) {
		this.text = text;
		return this;
	}

}
