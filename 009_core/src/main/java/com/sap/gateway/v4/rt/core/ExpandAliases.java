/*
 * Holds the ExpandAlias choices that processApply hands on to ApplyProcessor.
 */
package com.sap.gateway.v4.rt.core;

public class ExpandAliases {
	
	public static enum ExpandAlias {
	    NEVER,
	    APPLYTRANSFORMATIONSPERGROUP,
	    UNTILNEXTGROUP,
	    ALWAYS
	}

}
