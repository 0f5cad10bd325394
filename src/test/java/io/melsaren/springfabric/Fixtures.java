/*
 * Small handlers, guards and an interceptor shared by the tests, and a helper that builds a
 * registry and dispatcher from them as a caller would.
 */
package io.melsaren.springfabric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handlers here cover typed command, query and event interfaces, a raw interface, and plain
 * classes whose public methods are called by name.
 */
final class Fixtures {
    private Fixtures() {}

    record Order(String id, int quantity) {}

    static final class Filter {
        String status;
        int limit;
    }

    /** Denies orders over ten items with its own denial code. */
    static final class LimitGuard implements AxisGuardHandler {
        @Override
        public AxisPolicyDecision check(AxisEnvelope envelope, AxisRegisteredHandler handler) {
            // Only a Map payload whose quantity is an Integer above 10 is denied; 10 itself, a
            // missing quantity or the string "11" all pass.
            return envelope.payload() instanceof Map<?, ?> map && map.get("quantity") instanceof Integer n && n > 10
                    ? AxisPolicyDecision.deny(AxisDenialCode.POLICY_DENIED, "too many")
                    : AxisPolicyDecision.allow();
        }
    }

    /** Allows a request only when the context metadata carries the permission "stock.guarded". */
    static final class PermissionGuard implements AxisGuardHandler {
        @Override
        public AxisPolicyDecision check(AxisEnvelope envelope, AxisRegisteredHandler handler) {
            // Allows only when the payload is a Map whose "permissions" entry is a Set containing
            // "stock.guarded"; any other shape, a string included, is denied with "no".
            return envelope.payload() instanceof Map<?, ?> map && map.get("permissions") instanceof Set<?> set
                    && set.contains("stock.guarded")
                    ? AxisPolicyDecision.allow()
                    : AxisPolicyDecision.deny(AxisDenialCode.POLICY_DENIED, "no");
        }
    }

    static final class Recorder implements AxisInterceptorHandler {
        /**
         * Entries are appended in call order as "before <intent>", "after <output>" or "error
         * <message>", and the tests compare the list whole.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void before(AxisEnvelope envelope, AxisRegisteredHandler handler) {
            calls.add("before " + envelope.intent());
        }

        @Override
        public void after(AxisEnvelope envelope, AxisRegisteredHandler handler, Object output) {
            calls.add("after " + output);
        }

        @Override
        public void onError(AxisEnvelope envelope, AxisRegisteredHandler handler, Throwable error) {
            calls.add("error " + error.getMessage());
        }
    }

    @AxisHandler("orders.create")
    @AxisInterceptor(Recorder.class)
    static final class CreateOrder implements AxisCommandHandler<Order, String> {
        @Override
        public String handle(Order order) {
            // Zero is allowed; a negative quantity throws, and dispatch reports that as a 500 with
            // this message.
            if (order.quantity() < 0) {
                throw new IllegalStateException("negative quantity");
            }
            return "created " + order.id() + " x" + order.quantity();
        }
    }

    /**
     * SecureOrder inherits handle from here, and its Order and String types are still expected to
     * be found through this superclass.
     */
    abstract static class BaseCommand implements AxisCommandHandler<Order, String> {
        @Override
        public String handle(Order order) {
            return "secured " + order.id();
        }
    }

    @AxisHandler("orders.secure")
    @IdelBind(version = "2")
    @RequirePermission("orders.write")
    @AxisGuard(LimitGuard.class)
    static final class SecureOrder extends BaseCommand {}

    /**
     * Filter is a plain class with fields, not a record, and it is expected to be filled from the
     * query payload map.
     */
    @AxisHandler(value = "orders.find", type = HandlerType.QUERY)
    static final class FindOrders implements AxisQueryHandler<Filter, String> {
        @Override
        public String handle(Filter filter) {
            return filter.status + ":" + filter.limit;
        }
    }

    @AxisHandler(type = HandlerType.EVENT)
    static final class OrderEvents implements AxisEventHandler<Order> {
        final List<Order> seen = new ArrayList<>();

        @Override
        public void handle(Order event) {
            seen.add(event);
        }
    }

    /** Implements the raw interface, so its types must be given with registerAxis. */
    @AxisHandler("raw.echo")
    @SuppressWarnings("rawtypes")
    static final class RawEcho implements AxisCommandHandler {
        @Override
        public Object handle(Object command) {
            return command;
        }
    }

    /**
     * Implements no handler interface: its public methods are operations called by name, and it is
     * not an axis handler.
     */
    @AxisHandler("stock")
    static final class Stock {
        public String reserve(String item, int amount) {
            return "reserved " + amount + " " + item;
        }

        /**
         * The payload keys are the contract names sku and count, not the Java names a and b.
         */
        @AxisContract(params = {"String sku", "int count"})
        public String move(String a, int b) {
            return "moved " + b + " " + a;
        }

        /**
         * The tests pass the single argument under "value" and expect this status, 201, instead of
         * 200.
         */
        @AxisResult(status = 201)
        public String add(String item) {
            return "added " + item;
        }

        /**
         * Exercises conversion of strings to int, double, boolean and enum, of an Integer to long,
         * and of a map passed on as is.
         */
        public String convert(int i, long l, double d, boolean b, HandlerType t, Map<String, Object> m) {
            return i + "," + l + "," + d + "," + b + "," + t + "," + m;
        }

        public String fail() {
            throw new IllegalStateException("out of stock");
        }

        @RequirePermission(value = {"a", "b"}, any = true)
        public String either() {
            return "either";
        }

        /**
         * Without any, every listed permission is needed, so b alone is refused.
         */
        @RequirePermission({"a", "b"})
        public String both() {
            return "both";
        }

        @AxisGuard(PermissionGuard.class)
        public String guarded() {
            return "guarded";
        }
    }

    @AxisHandler("admin")
    @RequirePermission("admin")
    static final class Admin {
        public String ping() {
            return pong();
        }

        /**
         * Being private, pong is not an operation: calling it gives 404 even with the admin
         * permission.
         */
        private String pong() {
            return "pong";
        }
    }

    static final class NotAHandler {}

    static SpringFabricRegistry registry() {
        var registry = new SpringFabricRegistry();
        // Registered by class while the rest are instances; handler("orders.create") still yields
        // a CreateOrder.
        registry.register(CreateOrder.class);
        registry.registerInstances(new SecureOrder(), new FindOrders(), new OrderEvents(), new Stock(), new Admin());
        return registry;
    }

    static AxisEnvelope envelope(String intent, Object payload, String version, String permissions) {
        // Permissions go into metadata as one string under "permissions"; null gives an empty map
        // rather than a null value, which Map.of would reject.
        return new AxisEnvelope(intent, payload, Instant.now(), "", "", "", version, "",
                permissions == null ? Map.of() : Map.of("permissions", permissions));
    }

    static void assertFailure(int status, String code, SpringFabricResponse response) {
        assertEquals(List.of(false, status, code), List.of(response.ok(), response.status(), response.errorCode()));
    }
}
