/*
 * dispatch(SpringFabricRequest): named operations, argument binding, permissions and guards.
 */
package io.melsaren.springfabric;

import static io.melsaren.springfabric.Fixtures.assertFailure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class RequestDispatchTest {
    /**
     * Unlike the envelope tests, no interceptor or guard instance is supplied to this dispatcher.
     */
    private final SpringFabricDispatcher dispatcher = SpringFabricDispatcher.create(Fixtures.registry());

    /**
     * Set.of throws IllegalArgumentException on duplicates, so passing the same permission twice
     * fails before dispatch; passing none gives an empty set.
     */
    private SpringFabricResponse call(String handler, String operation, Map<String, Object> payload, String... permissions) {
        return dispatcher.dispatch(SpringFabricRequest.of(handler, operation, payload).withPermissions(Set.of(permissions)));
    }

    @Test
    void callsNamedOperationsBindingArguments() {
        // Payload entries bind to parameters by name, and the string "3" becomes the int amount.
        var byName = call("stock", "reserve", Map.of("item", "lamp", "amount", "3"));
        assertEquals(List.of(true, 200, "reserved 3 lamp"), List.of(byName.ok(), byName.status(), byName.result()));
        assertEquals("moved 4 desk", call("stock", "move", Map.of("sku", "desk", "count", 4)).result());
        // add has one parameter and gets its argument under "value"; @AxisResult makes the status
        // 201.
        var added = call("stock", "add", Map.of("value", "chair"));
        assertEquals(List.of(201, "added chair"), List.of(added.status(), added.result()));
        // Map.of rejects null values, so a HashMap carries the null item, which is passed on and
        // printed as "null".
        var withNull = new HashMap<String, Object>(Map.of("amount", 2));
        withNull.put("item", null);
        assertEquals("reserved 2 null", call("stock", "reserve", withNull).result());
    }

    @Test
    void convertsPayloadValuesToParameterTypes() {
        // Each value is expected to be converted to its parameter type, as the joined result
        // "1,2,2.5,true,QUERY,{k=1}" shows.
        var response = call("stock", "convert", Map.of("i", "1", "l", 2, "d", "2.5", "b", "true", "t", "QUERY", "m", Map.of("k", 1)));
        assertEquals("1,2,2.5,true,QUERY,{k=1}", response.result());
    }

    @Test
    void refusesUnknownHandlersOperationsAndBadPayloads() {
        assertFailure(404, "SPRINGFABRIC_HANDLER_NOT_FOUND", call("nobody", "reserve", Map.of()));
        assertFailure(404, "SPRINGFABRIC_OPERATION_NOT_FOUND", call("stock", "steal", Map.of()));
        // pong exists but is private, so it is not found even with the admin permission.
        assertFailure(404, "SPRINGFABRIC_OPERATION_NOT_FOUND", call("admin", "pong", Map.of(), "admin"));
        var missing = call("stock", "reserve", Map.of("item", "lamp"));
        assertFailure(400, "SPRINGFABRIC_BAD_PAYLOAD", missing);
        // Unlike a null String, a missing int parameter is refused with 400.
        assertEquals("Missing required primitive parameter amount", missing.errorMessage());
        // An empty list cannot become an int, so this gives 400 as well.
        assertFailure(400, "SPRINGFABRIC_BAD_PAYLOAD", call("stock", "reserve", Map.of("item", "lamp", "amount", List.of())));
        var failed = call("stock", "fail", Map.of());
        assertFailure(500, "SPRINGFABRIC_HANDLER_ERROR", failed);
        assertEquals("out of stock", failed.errorMessage());
        // A blank handler name fails when the request is built, with an exception rather than a
        // response.
        assertThrows(IllegalArgumentException.class, () -> SpringFabricRequest.of(" ", "reserve", Map.of()));
    }

    @Test
    void checksPermissionsOnClassAndMethod() {
        assertFailure(403, "SPRINGFABRIC_PERMISSION_DENIED", call("admin", "ping", Map.of()));
        assertEquals("pong", call("admin", "ping", Map.of(), "admin").result());
        // either accepts any one of a and b, while both needs the two, as their annotations set.
        assertFailure(403, "SPRINGFABRIC_PERMISSION_DENIED", call("stock", "either", Map.of()));
        assertEquals("either", call("stock", "either", Map.of(), "b").result());
        assertFailure(403, "SPRINGFABRIC_PERMISSION_DENIED", call("stock", "both", Map.of(), "b"));
        assertEquals("both", call("stock", "both", Map.of(), "a", "b").result());
    }

    @Test
    void methodGuardSeesTheRequestPermissions() {
        // Without stock.guarded the guard denies, and this request path reports
        // SPRINGFABRIC_GUARD_DENIED.
        assertFailure(403, "SPRINGFABRIC_GUARD_DENIED", call("stock", "guarded", Map.of(), "other"));
        assertEquals("guarded", call("stock", "guarded", Map.of(), "stock.guarded").result());
    }

    @Test
    void guardCanActivateFromACallContext() {
        var guard = new Fixtures.PermissionGuard();
        // canActivate is given handler and operation names plus metadata; the test expects a Set
        // under "permissions" there to decide the answer.
        assertTrue(guard.canActivate(new AxisCallContext("stock", "guarded", Map.of("permissions", Set.of("stock.guarded")))));
        assertFalse(guard.canActivate(new AxisCallContext("stock", "guarded", Map.of())));
    }
}
