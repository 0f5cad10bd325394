/*
 * Runtime-retained annotation marking a type as a handler, with optional name and module strings
 * and a handler kind.
 */
package io.melsaren.springfabric;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AxisHandler {
    String value() default "";

    String module() default "";

    /**
     * Types that name no kind count as COMMAND handlers.
     */
    HandlerType type() default HandlerType.COMMAND;
}
