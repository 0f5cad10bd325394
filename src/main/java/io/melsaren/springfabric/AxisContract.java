/*
 * Runtime-retained annotation for types or methods that records a contract name, parameter
 * strings, a return description and free text.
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
public @interface AxisContract {
    String value() default "";
    String[] params() default {};
    // When no return is given, this holds the text "void".
    String returns() default "void";
    String description() default "";
}
