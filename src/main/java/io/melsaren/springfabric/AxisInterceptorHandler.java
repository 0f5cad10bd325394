/*
 * Hooks before handling an envelope, after it and on failure; each does nothing unless overridden.
 */
package io.melsaren.springfabric;

public interface AxisInterceptorHandler {
    default void before(AxisEnvelope envelope, AxisRegisteredHandler handler) {}
    default void after(AxisEnvelope envelope, AxisRegisteredHandler handler, Object output) {}
    default void onError(AxisEnvelope envelope, AxisRegisteredHandler handler, Throwable error) {}
}
