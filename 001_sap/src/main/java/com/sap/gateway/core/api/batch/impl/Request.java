/*
 * Pairs one batch operation's method with its parameter object. Nothing checks that the
 * parameter's type matches the method, so callers must build the two together.
 */
package com.sap.gateway.core.api.batch.impl;

import com.sap.gateway.core.api.batch.IParameter;
import com.sap.gateway.core.api.batch.IRequest;
import com.sap.gateway.core.api.batch.Method;

public class Request implements IRequest {
	private final Method     method;
	private final IParameter parameter;

	public Request(Method method, IParameter parameter) {
		this.method = method;
		this.parameter = parameter;
	}

	@Override
	public Method getMethod() {
		return method;
	}

	@Override
	public IParameter getParameter() {
		return parameter;
	}
}
