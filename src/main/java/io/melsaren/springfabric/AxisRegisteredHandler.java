/*
 * Record pairing an intent with a handler object, its kind, request and response classes.
 */
package io.melsaren.springfabric;

public record AxisRegisteredHandler(
        String intent,
        Object handler,
        HandlerType type,
        Class<?> requestType,
        Class<?> responseType,
        String idelVersion
) {}
