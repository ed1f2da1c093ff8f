package com.sap.gateway.v4.rt.jdbc.core;

import com.sap.gateway.v4.rt.core.BaseDataProvider;

/**
 * Declares no members, so all behavior comes from BaseDataProvider.
 */
public class JDBCDataProvider extends BaseDataProvider {

}
