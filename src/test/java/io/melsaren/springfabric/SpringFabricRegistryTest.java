/*
 * Registering handlers and listing their operations.
 */
package io.melsaren.springfabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melsaren.springfabric.Fixtures.Order;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class SpringFabricRegistryTest {
    @Test
    void registersHandlersByNameAndInfersTheirTypes() {
        var registry = Fixtures.registry();
        // RawEcho's raw interface carries no generic types, so the request type Order and response
        // type Object are passed in explicitly.
        registry.registerAxis(new Fixtures.RawEcho(), Order.class, Object.class);

        // Names come from the @AxisHandler values, or from the simple class name for OrderEvents,
        // which declares none.
        assertEquals(Set.of("orders.create", "orders.secure", "orders.find", "OrderEvents", "stock", "admin", "raw.echo"),
                registry.handlerNames());
        assertTrue(registry.handler("orders.create").orElseThrow() instanceof Fixtures.CreateOrder);
        var secure = registry.axisHandler("orders.secure").orElseThrow();
        // The types are found through the BaseCommand superclass, and the version comes from
        // @IdelBind.
        assertEquals(List.of(Order.class, String.class, "2"), List.of(secure.requestType(), secure.responseType(), secure.idelVersion()));
        var events = registry.axisHandler("OrderEvents").orElseThrow();
        // An event handler reports Void as its response type.
        assertEquals(List.of(HandlerType.EVENT, Order.class, Void.class), List.of(events.type(), events.requestType(), events.responseType()));
        assertEquals(HandlerType.QUERY, registry.axisHandler("orders.find").orElseThrow().type());
        assertEquals(Order.class, registry.axisHandler("raw.echo").orElseThrow().requestType());
        // Stock implements no handler interface, so it is a handler by name but not an axis
        // handler.
        assertTrue(registry.axisHandler("stock").isEmpty());
    }

    @Test
    void refusesAClassWithoutAxisHandler() {
        var registry = new SpringFabricRegistry();
        assertThrows(IllegalArgumentException.class, () -> registry.register(Fixtures.NotAHandler.class));
        assertThrows(IllegalArgumentException.class, () -> registry.registerInstances(new Fixtures.NotAHandler()));
        assertThrows(IllegalArgumentException.class, () -> registry.registerAxis(new Fixtures.NotAHandler(), Order.class, Object.class));
    }

    @Test
    void describesIntentsAndOperations() {
        var registry = new SpringFabricRegistry();
        registry.registerInstances(new Fixtures.CreateOrder(), new Fixtures.Admin());
        // The order is checked: an axis handler appears by its intent and again as intent.handle,
        // and Admin lists only its public ping.
        assertEquals(List.of("orders.create", "orders.create.handle", "admin.ping"), registry.describeOperations());
    }
}
