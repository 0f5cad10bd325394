/*
 * Runtime-retained annotation on types or methods that lists classes; value has no default, so
 * each use must supply the array.
 */
package io.melsaren.springfabric;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AxisInterceptor {
    Class<?>[] value();
}
