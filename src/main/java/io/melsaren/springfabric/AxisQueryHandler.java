/*
 * Handler that answers a query of type Q with a result R.
 */
package io.melsaren.springfabric;

public interface AxisQueryHandler<Q, R> {
    R handle(Q query);
}
