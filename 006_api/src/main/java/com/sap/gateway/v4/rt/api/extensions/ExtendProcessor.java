/*
 * Runtime-visible marker for processor extension methods. entitySet has no default, so each use
 * must list it.
 */
package com.sap.gateway.v4.rt.api.extensions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExtendProcessor {
    String servicename() default "";

    String[] entitySet();

    RequestType[] requestTypes() default {};
}
