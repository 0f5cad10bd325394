/*
 * A short example of a caller using SpringFabric: it registers handlers, hands a guard to the
 * dispatcher, dispatches envelopes and requests and prints each response as JSON.
 */
package io.melsaren.springfabric.example;

import io.melsaren.springfabric.AxisCommandHandler;
import io.melsaren.springfabric.AxisContract;
import io.melsaren.springfabric.AxisDenialCode;
import io.melsaren.springfabric.AxisEnvelope;
import io.melsaren.springfabric.AxisEventHandler;
import io.melsaren.springfabric.AxisGuard;
import io.melsaren.springfabric.AxisGuardHandler;
import io.melsaren.springfabric.AxisHandler;
import io.melsaren.springfabric.AxisInterceptor;
import io.melsaren.springfabric.AxisInterceptorHandler;
import io.melsaren.springfabric.AxisPolicyDecision;
import io.melsaren.springfabric.AxisQueryHandler;
import io.melsaren.springfabric.AxisRegisteredHandler;
import io.melsaren.springfabric.AxisResult;
import io.melsaren.springfabric.HandlerType;
import io.melsaren.springfabric.IdelBind;
import io.melsaren.springfabric.RequirePermission;
import io.melsaren.springfabric.SpringFabricDispatcher;
import io.melsaren.springfabric.SpringFabricRegistry;
import io.melsaren.springfabric.SpringFabricRequest;
import java.time.Instant;
import java.util.Map;

/**
 * Shows one handler of each interface kind, next to a plain class whose methods are called by
 * operation name.
 */
public final class SpringFabricExample {
    public record PlaceOrder(String item, int quantity) {}

    public record OrderPlaced(String id, String item, int quantity) {}

    public record FindOrder(String id) {}

    /** Refuses orders of more than ten items. */
    public static final class QuantityGuard implements AxisGuardHandler {
        @Override
        public AxisPolicyDecision check(AxisEnvelope envelope, AxisRegisteredHandler handler) {
            // A payload that is not a Map, or has no quantity, yields null and is allowed, as is a
            // quantity given as a string or a Long.
            Object quantity = envelope.payload() instanceof Map<?, ?> map ? map.get("quantity") : null;
            return quantity instanceof Integer n && n > 10
                    ? AxisPolicyDecision.deny(AxisDenialCode.POLICY_DENIED, "At most ten items an order")
                    : AxisPolicyDecision.allow();
        }
    }

    public static final class LoggingInterceptor implements AxisInterceptorHandler {
        @Override
        public void before(AxisEnvelope envelope, AxisRegisteredHandler handler) {
            // Only before and after are overridden, so onError falls back to the interface's
            // default.
            System.out.println("before " + envelope.intent());
        }

        @Override
        public void after(AxisEnvelope envelope, AxisRegisteredHandler handler, Object output) {
            System.out.println("after " + envelope.intent());
        }
    }

    /**
     * An envelope for this intent must carry version "1" and the orders.write permission, and must
     * pass QuantityGuard, before handle runs.
     */
    @AxisHandler("orders.place")
    @IdelBind(version = "1")
    @RequirePermission("orders.write")
    @AxisGuard(QuantityGuard.class)
    @AxisInterceptor(LoggingInterceptor.class)
    public static final class PlaceOrderHandler implements AxisCommandHandler<PlaceOrder, OrderPlaced> {
        @Override
        public OrderPlaced handle(PlaceOrder command) {
            // The id is fixed at "A-1"; only item and quantity come from the command.
            return new OrderPlaced("A-1", command.item(), command.quantity());
        }
    }

    @AxisHandler(value = "orders.find", type = HandlerType.QUERY)
    public static final class FindOrderHandler implements AxisQueryHandler<FindOrder, String> {
        @Override
        public String handle(FindOrder query) {
            return "order " + query.id() + " is open";
        }
    }

    @AxisHandler(value = "orders.placed", type = HandlerType.EVENT)
    public static final class OrderPlacedListener implements AxisEventHandler<OrderPlaced> {
        @Override
        public void handle(OrderPlaced event) {
            System.out.println("event: order " + event.id() + " placed");
        }
    }

    @AxisHandler("stock")
    public static final class StockHandler {
        /**
         * The contract names item and amount are the payload keys, so the request below uses them
         * rather than sku and count.
         */
        @AxisContract(params = {"String item", "int amount"})
        public String reserve(String sku, int count) {
            return "reserved " + count + " of " + sku;
        }

        public int level(String item) {
            // The level is the item's length times ten, so "lamp" gives 40.
            return item.length() * 10;
        }

        /**
         * A successful call reports 201 instead of 200.
         */
        @AxisResult(status = 201)
        public String restock(String item, long amount) {
            return "restocked " + amount + " of " + item;
        }
    }

    public static void main(String[] args) {
        // PlaceOrderHandler is registered by class and the others as instances.
        var registry = new SpringFabricRegistry();
        registry.register(PlaceOrderHandler.class);
        registry.registerInstances(new FindOrderHandler(), new OrderPlacedListener(), new StockHandler());
        // The guard instance is supplied under the class named in @AxisGuard.
        var dispatcher = SpringFabricDispatcher.create(registry)
                .guard(QuantityGuard.class, new QuantityGuard());
        System.out.println("operations: " + registry.describeOperations());

        // Permissions travel as one comma-separated string under "permissions" in the envelope
        // metadata.
        var writer = Map.of("permissions", "orders.read, orders.write");
        var place = new AxisEnvelope("orders.place", Map.of("item", "lamp", "quantity", 2),
                Instant.now(), "", "", "", "1", "", writer);
        System.out.println(dispatcher.dispatch(place).toJson());
        System.out.println(dispatcher.dispatch(AxisEnvelope.of("orders.find", Map.of("id", "A-1"))).toJson());
        // The map payload is the event data for OrderPlacedListener, which prints its id.
        var placed = AxisEnvelope.of("orders.placed", Map.of("id", "A-1", "item", "lamp", "quantity", 2));
        System.out.println(dispatcher.dispatch(placed).toJson());

        // The string "3" is converted to the int parameter, so the result is "reserved 3 of lamp".
        var reserve = SpringFabricRequest.of("stock", "reserve", Map.of("item", "lamp", "amount", "3"));
        System.out.println(dispatcher.dispatch(reserve).toJson());
        System.out.println(dispatcher.dispatch(SpringFabricRequest.of("stock", "level", Map.of("item", "lamp"))).toJson());
        // The int 5 binds to the long amount, and the response status is 201.
        var restock = SpringFabricRequest.of("stock", "restock", Map.of("item", "lamp", "amount", 5));
        System.out.println(dispatcher.dispatch(restock).toJson());

        // Refused: the envelope carries no "permissions" index, so orders.write is missing.
        var refused = new AxisEnvelope("orders.place", Map.of("item", "lamp", "quantity", 2),
                Instant.now(), "", "", "", "1", "", Map.of());
        System.out.println(dispatcher.dispatch(refused).toJson());
    }
}
