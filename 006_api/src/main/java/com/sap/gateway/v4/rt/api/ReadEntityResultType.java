/*
 * Result of reading one entity. It holds the entity together with the six Boolean flags that
 * ReadResultType keeps, passed in the order expand, select, order, filter, count and top/skip.
 */
package com.sap.gateway.v4.rt.api;

import org.apache.olingo.commons.api.data.Entity;

/**
 * Carries one Entity plus the inherited flags.
 */
public class ReadEntityResultType extends ReadResultType {

	private Entity entity;

	public ReadEntityResultType(Entity entity, Boolean expandDone, Boolean selectDone, Boolean orderDone,
			Boolean filterDone, Boolean countDone, Boolean topSkipDone) {
		super(expandDone, selectDone, orderDone, filterDone, countDone, topSkipDone);
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

}
