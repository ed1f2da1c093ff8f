/*
 * Records, as six Boolean flags named after expand, select, order, filter, count and top/skip,
 * which steps a data provider reports as done. The two collection result types extend it.
 */
package com.sap.gateway.v4.rt.api;

public class ReadResultType  {
	
	/**
	 * Boxed Booleans: a flag that was never set stays null, and unboxing it in a condition throws
	 * NullPointerException.
	 */
	private Boolean expandDone;
	private Boolean selectDone;
	private Boolean orderDone;
	private Boolean filterDone;
	private Boolean countDone;
	private Boolean topSkipDone;
	
	/**
	 * All six parameters share one type, so passing them out of order still compiles; keep this
	 * order in subclass calls.
	 */
	public ReadResultType(Boolean expandDone, Boolean selectDone, Boolean orderDone, Boolean filterDone, Boolean countDone,
			Boolean topSkipDone) {
		super();
		this.expandDone = expandDone;
		this.selectDone = selectDone;
		this.orderDone = orderDone;
		this.filterDone = filterDone;
		this.countDone = countDone;
		this.topSkipDone = topSkipDone;
	}
	
	/**
	 * Leaves all six flags null.
	 */
	public ReadResultType(){}

	public Boolean isExpandDone() {
		return expandDone;
	}

	public void setExpandDone(Boolean expandDone) {
		this.expandDone = expandDone;
	}

	public Boolean isSelectDone() {
		return selectDone;
	}

	public void setSelectDone(Boolean selectDone) {
		this.selectDone = selectDone;
	}

	public Boolean isOrderDone() {
		return orderDone;
	}

	public void setOrderDone(Boolean orderDone) {
		this.orderDone = orderDone;
	}

	public Boolean isFilterDone() {
		return filterDone;
	}

	public void setFilterDone(Boolean filterDone) {
		this.filterDone = filterDone;
	}

	public Boolean isCountDone() {
		return countDone;
	}

	public void setCountDone(Boolean countDone) {
		this.countDone = countDone;
	}

	public Boolean isTopSkipDone() {
		return topSkipDone;
	}

	public void setTopSkipDone(Boolean topSkipDone) {
		this.topSkipDone = topSkipDone;
	}
	


}
