/*
 * Runtime-retained annotation on methods or types that lists classes; value has no default, so
 * each use must name them.
 */
package io.melsaren.springfabric;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AxisGuard {
    Class<?>[] value();
}
