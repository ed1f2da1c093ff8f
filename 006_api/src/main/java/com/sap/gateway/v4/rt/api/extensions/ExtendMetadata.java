/*
 * Runtime-visible marker for metadata extension methods, carrying only a service name that
 * defaults to empty.
 */
package com.sap.gateway.v4.rt.api.extensions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExtendMetadata {
    String serviceName() default "";
}
