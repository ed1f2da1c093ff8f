package com.sap.gateway.core.api.batch;

/**
 * One operation of a batch: the method to run and its parameters.
 */
public interface IRequest {
	Method getMethod();

	IParameter getParameter();
}
