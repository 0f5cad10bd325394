/*
 * A response renders itself as JSON.
 */
package io.melsaren.springfabric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SpringFabricResponseTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void rendersSuccessAndFailureAsJson() throws Exception {
        String success = SpringFabricResponse.success(200, "orders", "create", new Fixtures.Order("A-1", 3)).toJson();
        // Comparing up to the "error" key fixes the order of the leading fields and shows the
        // Order record written as an object; if "error" were absent, indexOf gives -1 and
        // substring throws.
        assertEquals("{\"ok\":true,\"status\":200,\"handler\":\"orders\",\"operation\":\"create\",\"result\":{\"id\":\"A-1\",\"quantity\":3},",
                success.substring(0, success.indexOf("\"error\"")));
        // A success still carries an error object, with an empty code and message.
        assertEquals(Map.of("code", "", "message", ""), MAPPER.readValue(success, Map.class).get("error"));

        var failure = MAPPER.readValue(SpringFabricResponse.failure(404, "orders", "create", "NOT_FOUND", "gone").toJson(), Map.class);
        assertEquals(false, failure.get("ok"));
        assertEquals(null, failure.get("result"));
        assertEquals(Map.of("code", "NOT_FOUND", "message", "gone"), failure.get("error"));
        // metadata is written as an empty object.
        assertEquals(Map.of(), failure.get("metadata"));
    }
}
