/*
 * Immutable outcome of a dispatch, built as either a success carrying a result or a failure
 * carrying an error code and message, and serialized to JSON.
 */
package io.melsaren.springfabric;

import java.util.LinkedHashMap;
import java.util.Map;

public record SpringFabricResponse(
    boolean ok,
    int status,
    String handlerName,
    String operationName,
    Object result,
    String errorCode,
    String errorMessage,
    Map<String, Object> metadata
) {
    /**
     * Null strings become "", which keeps toJson's Map.of call from receiving nulls, since Map.of
     * rejects them.
     */
    public SpringFabricResponse {
        handlerName = handlerName == null ? "" : handlerName;
        operationName = operationName == null ? "" : operationName;
        errorCode = errorCode == null ? "" : errorCode;
        errorMessage = errorMessage == null ? "" : errorMessage;
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }

    public static SpringFabricResponse success(int status, String handlerName, String operationName, Object result) {
        return new SpringFabricResponse(true, status, handlerName, operationName, result, "", "", Map.of());
    }

    public static SpringFabricResponse failure(int status, String handlerName, String operationName, String errorCode, String errorMessage) {
        return new SpringFabricResponse(false, status, handlerName, operationName, null, errorCode, errorMessage, Map.of());
    }

    /**
     * The error object is always written, holding empty strings on success, and the result may be
     * null on failure.
     */
    public String toJson() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", ok);
        out.put("status", status);
        out.put("handler", handlerName);
        out.put("operation", operationName);
        out.put("result", result);
        out.put("error", Map.of("code", errorCode, "message", errorMessage));
        out.put("metadata", metadata);
        return SpringFabricJson.toJson(out);
    }
}
