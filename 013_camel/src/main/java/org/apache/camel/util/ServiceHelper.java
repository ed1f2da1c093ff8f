/*
 * Empty class whose private constructor blocks instantiation from outside the class.
 */
package org.apache.camel.util;

public class ServiceHelper {

    private ServiceHelper() {}
}
