/*
 * dispatch(AxisEnvelope): command, query and event handlers and the rules checked before the call.
 */
package io.melsaren.springfabric;

import static io.melsaren.springfabric.Fixtures.assertFailure;
import static io.melsaren.springfabric.Fixtures.envelope;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.melsaren.springfabric.Fixtures.Order;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * JUnit makes a new instance for each test method, so the registry, the recorder and its calls
 * list start fresh in every test.
 */
class EnvelopeDispatchTest {
    private final SpringFabricRegistry registry = Fixtures.registry();
    private final Fixtures.Recorder recorder = new Fixtures.Recorder();
    private final SpringFabricDispatcher dispatcher = SpringFabricDispatcher.create(registry)
            .interceptor(Fixtures.Recorder.class, recorder);

    @Test
    void dispatchesToCommandQueryAndEventHandlers() {
        // The string "3" is expected to bind to the int quantity of Order, giving "created A-1
        // x3".
        var created = dispatcher.dispatch(AxisEnvelope.of("orders.create", Map.of("id", "A-1", "quantity", "3")));
        assertEquals(List.of(true, 200, "created A-1 x3"), List.of(created.ok(), created.status(), created.result()));

        // The payload fills the plain fields of Filter, so the result is "open:5".
        var found = dispatcher.dispatch(AxisEnvelope.of("orders.find", Map.of("status", "open", "limit", 5)));
        assertEquals("open:5", found.result());

        // OrderEvents declares no intent name and is found under its simple class name; the cast
        // exposes the same instance the dispatcher calls.
        var events = (Fixtures.OrderEvents) registry.handler("OrderEvents").orElseThrow();
        // The payload is already an Order, and it is expected in seen as an equal record.
        var event = dispatcher.dispatch(AxisEnvelope.of("OrderEvents", new Order("A-2", 1)));
        assertEquals(List.of(true, List.of(new Order("A-2", 1))), List.of(event.ok(), events.seen));
    }

    @Test
    void checksVersionPermissionAndGuards() {
        var order = Map.of("id", "A-1", "quantity", 2);
        assertFailure(404, "SPRINGFABRIC_INTENT_NOT_REGISTERED", dispatcher.dispatch(AxisEnvelope.of("orders.missing", order)));
        // Version "1" against the bound version "2" gives 409, even though orders.write is held.
        assertFailure(409, "SPRINGFABRIC_VERSION_MISMATCH", dispatcher.dispatch(envelope("orders.secure", order, "1", "orders.write")));
        assertFailure(403, "SPRINGFABRIC_PERMISSION_DENIED", dispatcher.dispatch(envelope("orders.secure", order, "2", null)));
        assertFailure(403, "SPRINGFABRIC_PERMISSION_DENIED", dispatcher.dispatch(envelope("orders.secure", order, "2", "orders.read")));

        // The permission passes but LimitGuard denies 11 items, and its own code and message come
        // back unchanged.
        var denied = dispatcher.dispatch(envelope("orders.secure", Map.of("id", "A-1", "quantity", 11), "2", "orders.write"));
        assertFailure(403, "policy-denied", denied);
        assertEquals("too many", denied.errorMessage());

        // A comma-separated permission string with a space after the comma is accepted, and
        // orders.write among it suffices.
        var allowed = dispatcher.dispatch(envelope("orders.secure", order, "2", "orders.read, orders.write"));
        assertEquals(List.of(true, "secured A-1"), List.of(allowed.ok(), allowed.result()));
    }

    @Test
    void refusesAnInvalidPayload() {
        var missing = dispatcher.dispatch(AxisEnvelope.of("orders.create", Map.of("id", "A-1")));
        assertFailure(400, "SPRINGFABRIC_SCHEMA_INVALID", missing);
        assertEquals("Missing required field: quantity", missing.errorMessage());
        assertFailure(400, "SPRINGFABRIC_SCHEMA_INVALID", dispatcher.dispatch(AxisEnvelope.of("orders.create", null)));
        // A payload refused by the schema check never reaches the interceptor.
        assertEquals(List.of(), recorder.calls);
    }

    @Test
    void runsInterceptorsAroundTheCallAndOnError() {
        dispatcher.dispatch(AxisEnvelope.of("orders.create", Map.of("id", "A-1", "quantity", 1)));
        var failed = dispatcher.dispatch(AxisEnvelope.of("orders.create", Map.of("id", "A-2", "quantity", -1)));

        assertFailure(500, "SPRINGFABRIC_DISPATCH_ERROR", failed);
        assertEquals("negative quantity", failed.errorMessage());
        // The failing call records "error" in place of "after", carrying the exception's message.
        assertEquals(List.of("before orders.create", "after created A-1 x1", "before orders.create", "error negative quantity"),
                recorder.calls);
    }
}
