/*
 * An empty class whose private constructor allows no instances from other classes.
 */
package org.apache.camel.processor;

public class DelegateAsyncProcessor {

    private DelegateAsyncProcessor() {}
}
