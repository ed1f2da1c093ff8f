package com.sap.gateway.rt.cds.domain;

/**
 * Supplies the schema, entity and paging values for building one query.
 */
public interface QueryHelper {

	//return the CDS schema name
	public String getSchema();
	
	//return the entity info
	public EntityInfo getEntityInfo();
	
	//return the number of records expected
	public Long limitValue();

	//return the offset value for data to be collected
	public Long offsetValue();


}
