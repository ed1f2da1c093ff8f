package com.sap.it.commons.layering;

/**
 * Mixin for parts that are grouped into subsystems. 
 */
public interface SubsystemPart {
	/**
	 * The part's own name, separate from the name of the subsystem it belongs to.
	 */
	String getName();
	Subsystem getSubsystem();
}
