/*
 * Writes a value as JSON text with one shared Jackson mapper; a value that cannot be written
 * raises an unchecked exception keeping the cause.
 */
package io.melsaren.springfabric;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class SpringFabricJson {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SpringFabricJson() {}

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot write value as JSON: " + e.getOriginalMessage(), e);
        }
    }
}
