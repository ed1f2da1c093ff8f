/*
 * Fixed QueryHelper over a given EntityInfo and schema. Limit and offset are always null, so the
 * nested query that CDSQueryGenerator builds with it gets no LIMIT/OFFSET.
 */
package com.sap.gateway.rt.cds;

import com.sap.gateway.rt.cds.domain.EntityInfo;
import com.sap.gateway.rt.cds.domain.QueryHelper;

public class SimpleQueryHelper implements QueryHelper {

	EntityInfo eInfo;
	String schema;

	public SimpleQueryHelper(EntityInfo eInfo, String schema) {
		this.eInfo = eInfo;
		this.schema = schema;
	}

	@Override
	public String getSchema() {
		return this.schema;
	}

	@Override
	public EntityInfo getEntityInfo() {
		return this.eInfo;
	}

	@Override
	public Long limitValue() {
		return null;
	}

	@Override
	public Long offsetValue() {
		return null;
	}

}
