/*
 * Handler that consumes an event of type E and returns nothing.
 */
package io.melsaren.springfabric;

public interface AxisEventHandler<E> {
    void handle(E event);
}
