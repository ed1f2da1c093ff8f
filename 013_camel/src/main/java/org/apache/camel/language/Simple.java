/*
 * Empty class whose private constructor blocks instantiation from outside the class.
 */
package org.apache.camel.language;

public class Simple {

    private Simple(){}
}
