/*
 * Runtime-visible marker for batch extension methods, chosen by service name, which is empty by
 * default, and by whole batch or changeset.
 */
package com.sap.gateway.v4.rt.api.extensions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExtendBatchProcessor {
    String servicename() default "";

    BatchType type() default BatchType.BATCH;

    public static enum BatchType {
        BATCH,
        CHANGESET
    }
}
