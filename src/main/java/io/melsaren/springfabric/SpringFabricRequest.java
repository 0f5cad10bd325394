/*
 * Immutable request that names a handler and operation and carries the payload, metadata and
 * granted permissions; its constructor trims and requires both names and turns null collections
 * into empty ones.
 */
package io.melsaren.springfabric;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public record SpringFabricRequest(
    String handlerName,
    String operationName,
    Map<String, Object> payload,
    Map<String, Object> metadata,
    Set<String> permissions
) {
    /**
     * Names are trimmed, so " Orders " matches "Orders". The payload is copied into a
     * LinkedHashMap, keeping key order and allowing null values, while Map.copyOf and Set.copyOf
     * reject null elements in metadata and permissions.
     */
    public SpringFabricRequest {
        handlerName = requireText(handlerName, "handlerName");
        operationName = requireText(operationName, "operationName");
        payload = payload == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(payload));
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
        permissions = permissions == null ? Set.of() : Set.copyOf(permissions);
    }

    public static SpringFabricRequest of(String handlerName, String operationName, Map<String, Object> payload) {
        return new SpringFabricRequest(handlerName, operationName, payload, Map.of(), Set.of());
    }

    /**
     * Returns a new record; passing null gives an empty set.
     */
    public SpringFabricRequest withPermissions(Set<String> nextPermissions) {
        return new SpringFabricRequest(handlerName, operationName, payload, metadata, nextPermissions);
    }

    public SpringFabricRequest withMetadata(Map<String, Object> nextMetadata) {
        return new SpringFabricRequest(handlerName, operationName, payload, nextMetadata, permissions);
    }

    private static String requireText(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }
}
