/*
 * Carries a fully built EntityCollection together with the six ReadResultType flags;
 * DataProvider.readEntityCollection returns it.
 */
package com.sap.gateway.v4.rt.api;

import org.apache.olingo.commons.api.data.EntityCollection;

public class ReadEntityCollectionResultType extends ReadResultType{

	private EntityCollection entityCollection;

	public EntityCollection getEntityCollection() {
		return entityCollection;
	}

	public void setEntityCollection(EntityCollection entityCollection) {
		this.entityCollection = entityCollection;
	}

	/**
	 * Leaves the collection and all six flags null; fill them through the setters.
	 */
	public ReadEntityCollectionResultType(){}
	
	public ReadEntityCollectionResultType(EntityCollection entityCollection, Boolean expandDone, Boolean selectDone, Boolean orderDone, Boolean filterDone, Boolean countDone,
			Boolean topSkipDone) {
		super(expandDone, selectDone, orderDone, filterDone, countDone, topSkipDone);
		this.entityCollection = entityCollection;
	}
		
}
