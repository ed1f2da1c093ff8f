/*
 * Runtime-visible marker for data provider extension methods. Its empty defaults leave the
 * service, entity sets, operation and request types unset.
 */
package com.sap.gateway.v4.rt.api.extensions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExtendDataProvider {
    String serviceName() default "";

    String[] entitySet() default {};

    String operationName() default "";

    RequestType[] requestTypes() default {};
}
