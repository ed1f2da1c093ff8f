/*
 * Named grouping that SubsystemPart implementations return from getSubsystem.
 */
package com.sap.it.commons.layering;

public interface Subsystem {
	String getName();
}
