/*
 * Runtime-retained annotation for types or methods carrying a string value and an integer status.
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
public @interface AxisResult {
    String value() default "";
    // Defaults to 200 when no status is given.
    int status() default 200;
}
