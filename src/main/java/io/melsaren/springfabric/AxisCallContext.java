/*
 * Immutable call description naming a handler, an operation and metadata, with null names turned
 * into empty strings.
 */
package io.melsaren.springfabric;

import java.util.Map;

public record AxisCallContext(
        String handlerName,
        String operationName,
        Map<String, Object> metadata
) {
    public AxisCallContext {
        handlerName = handlerName == null ? "" : handlerName;
        operationName = operationName == null ? "" : operationName;
        // Map.copyOf detaches the map from the caller's instance and throws on null keys or
        // values, so metadata must hold none.
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }
}
