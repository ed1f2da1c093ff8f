package com.sap.it.commons.lang.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies a length value for the annotated variable, parameter or field,
 * for example the length of a String or an array.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.LOCAL_VARIABLE, ElementType.PARAMETER, ElementType.FIELD })
public @interface Length {

    // Retained at runtime so reflection can read it. The annotated element determines what the
    // length measures.
    int value();

}
