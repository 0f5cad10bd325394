/*
 * Handler that turns a command of type C into a result of type R.
 */
package io.melsaren.springfabric;

public interface AxisCommandHandler<C, R> {
    R handle(C command);
}
