package com.sap.it.commons.lang;

/**
 * Null-safe equality of two objects.
 */
public final class Equals {

    private Equals() {
        // pure static class
    }

    /**
     * @return true if both are <tt>null</tt> or <tt>a.equals(b)</tt>
     */
    public static boolean equals(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }

}
