/*
 * Immutable message carrying an intent name, a payload and optional metadata strings and indexes;
 * a null or blank intent is rejected at construction.
 */
package io.melsaren.springfabric;

import java.time.Instant;
import java.util.Map;

public record AxisEnvelope(
        String intent,
        Object payload,
        Instant timestamp,
        String nonce,
        String proof,
        String scope,
        String idelVersion,
        String tps,
        Map<String, String> indexes
) {
    public AxisEnvelope {
        if (intent == null || intent.isBlank()) {
            throw new IllegalArgumentException("intent is required");
        }
        // A null timestamp becomes the time of construction.
        timestamp = timestamp == null ? Instant.now() : timestamp;
        // Map.copyOf detaches indexes from the caller's map and throws on null keys or values.
        indexes = indexes == null ? Map.of() : Map.copyOf(indexes);
    }

    public static AxisEnvelope of(String intent, Object payload) {
        // Fills each optional string with an empty string, while the canonical constructor leaves
        // null strings as null.
        return new AxisEnvelope(intent, payload, Instant.now(), "", "", "", "", "", Map.of());
    }
}
