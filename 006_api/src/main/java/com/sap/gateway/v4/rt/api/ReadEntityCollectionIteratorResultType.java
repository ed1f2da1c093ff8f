/*
 * Carries a read result as an Olingo EntityIterator together with the six flags inherited from
 * ReadResultType; DataProvider.readEntityCollectionIterator returns it.
 */
package com.sap.gateway.v4.rt.api;

import org.apache.olingo.commons.api.data.EntityIterator;

public class ReadEntityCollectionIteratorResultType extends ReadResultType{

	private EntityIterator entityCollectionIterator;

	public EntityIterator getEntityCollectionIterator() {
		return entityCollectionIterator;
	}

	/**
	 * Stores the iterator despite its name, which matches the setter of the non-iterator result
	 * type.
	 */
	public void setEntityCollection(EntityIterator entityCollectionIterator) {
		this.entityCollectionIterator = entityCollectionIterator;
	}

	public ReadEntityCollectionIteratorResultType(){}
	
	public ReadEntityCollectionIteratorResultType(EntityIterator entityCollectionIterator, Boolean expandDone, Boolean selectDone, Boolean orderDone, Boolean filterDone, Boolean countDone,
			Boolean topSkipDone) {
		super(expandDone, selectDone, orderDone, filterDone, countDone, topSkipDone);
		this.entityCollectionIterator = entityCollectionIterator;
	}
		
}
