/*
 * An empty class with no members, and no instances outside itself.
 */
package org.apache.camel.impl;

public class DefaultProducerTemplate {

    private DefaultProducerTemplate() {}
}
