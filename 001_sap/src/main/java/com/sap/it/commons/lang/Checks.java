package com.sap.it.commons.lang;

/**
 * Several checks for commonly used situations. The advantage in using the {@link Checks} are the more detailed {@link NullPointerException}s or {@link IllegalArgumentException}s that are
 * consistently thrown.
 */
public class Checks {

    /**
     * Static methods only; instances cannot be created.
     */
    private Checks() {
    }

    /**
     * 
     * @param obj the object instance to test
     * @param message the message for the {@link NullPointerException} is throws
     * @return the given <tt>obj</tt>
     * @throws NullPointerException with the specified detail message if the given <tt>obj</tt> is <tt>null</tt>
     */
    public static <T> T nonNull(final T obj, final String message) throws NullPointerException {
        // Returns obj so the check can be inlined into an assignment, e.g. this.x =
        // Checks.nonNull(x, "x must not be null").
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }

    /**
     * 
     * @param obj the object instance to test
     * @param message the message for the {@link IllegalArgumentException} is throws
     * @return the given <tt>obj</tt>
     * @throws IllegalArgumentException with the specified detail message if the given <tt>obj</tt> is <tt>null</tt>
     */
    public static <T> T nonNullArgument(final T obj, final String message) throws IllegalArgumentException {
        // Same null test as nonNull, but it reports a bad argument as IllegalArgumentException
        // instead of NullPointerException.
        if (obj == null) {
            throw new IllegalArgumentException(message);
        }
        return obj;
    }

    /**
     * 
     * @param str the object instance to test
     * @param message the message for the {@link IllegalArgumentException} is throws
     * @return the given <tt>str</tt>
     * @throws IllegalArgumentException with the specified detail message if the given <tt>str</tt> is <tt>null</tt> or {@link String#isEmpty()}
     */
    public static String nonEmpty(final String str, final String message) throws IllegalArgumentException {
        // Both null and "" are rejected. Whitespace-only strings such as " " pass.
        if (str == null || str.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return str;
    }

}
