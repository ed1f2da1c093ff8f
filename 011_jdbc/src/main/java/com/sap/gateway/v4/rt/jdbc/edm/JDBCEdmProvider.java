package com.sap.gateway.v4.rt.jdbc.edm;

import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;

/**
 * Overrides nothing, so every CsdlAbstractEdmProvider lookup keeps its inherited default result.
 */
public class JDBCEdmProvider extends CsdlAbstractEdmProvider {

}
