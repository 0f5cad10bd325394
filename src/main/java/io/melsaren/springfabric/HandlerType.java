/*
 * Kinds of handler: command, query or event; AxisHandler defaults to COMMAND.
 */
package io.melsaren.springfabric;

public enum HandlerType {
    COMMAND,
    QUERY,
    EVENT
}
