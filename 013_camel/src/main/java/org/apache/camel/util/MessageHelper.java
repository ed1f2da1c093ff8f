/*
 * Empty class that cannot be instantiated, since its private constructor only calls Object's.
 */
package org.apache.camel.util;

public class MessageHelper {

    private MessageHelper() {
        super();
    }
}
