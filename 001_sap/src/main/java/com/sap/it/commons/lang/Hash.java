package com.sap.it.commons.lang;

import java.util.Arrays;

/**
 * Null-safe hash codes.
 */
public final class Hash {

    private Hash() {
        // pure static class
    }

    /**
     * @return a hash code combining the hash codes of the given values; <tt>null</tt> values count as 0
     */
    public static int hash(final Object... values) {
        return Arrays.hashCode(values);
    }

}
