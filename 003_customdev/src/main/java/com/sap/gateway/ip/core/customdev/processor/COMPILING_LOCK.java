package com.sap.gateway.ip.core.customdev.processor;

/** 
 * This lock can be used to prevent parallel groovy compilation
 * <p>
 * Typically used with <i>synchronized (COMPILING_LOCK.SCRIPT_COMPILING_LOCK)</i> block
 */
public enum COMPILING_LOCK {

    /** sole instance of compiling lock */
    SCRIPT_COMPILING_LOCK;

    /** get a unique value for this version */
    private final long version = System.nanoTime();

    /**
     * Set once from System.nanoTime() when the enum constant is created, so it is fixed while the
     * class stays loaded.
     */
    public long getVersion() {
        return version;
    }
}
