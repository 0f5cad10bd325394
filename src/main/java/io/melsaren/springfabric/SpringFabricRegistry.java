/*
 * Holds handler instances by name for both dispatch paths. Every registration records the instance
 * in handlers, and a typed entry in axisHandlers is added when request and response types are
 * inferred from the handler's generic interfaces or given explicitly, together with any @IdelBind
 * version. Names come from @AxisHandler's value or the class's simple name, and a later
 * registration under the same name overwrites the earlier entry in each map it writes to.
 */
package io.melsaren.springfabric;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class SpringFabricRegistry {
    /**
     * Every registered instance, in registration order, looked up by the name-based dispatch.
     */
    private final Map<String, Object> handlers = new LinkedHashMap<>();
    /**
     * Only handlers with a known request type, keyed by the same name, which the envelope dispatch
     * looks up as its intent.
     */
    private final Map<String, AxisRegisteredHandler> axisHandlers = new LinkedHashMap<>();

    /**
     * Needs a no-arg constructor; a missing annotation is reported directly, while construction
     * failures are wrapped in RuntimeException.
     */
    public void register(Class<?> handlerClass) {
        AxisHandler annotation = handlerClass.getAnnotation(AxisHandler.class);
        if (annotation == null) {
            throw new IllegalArgumentException(handlerClass.getName() + " is not annotated with @AxisHandler");
        }
        try {
            registerInstances(handlerClass.getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            throw new RuntimeException("Cannot instantiate " + handlerClass.getName(), e);
        }
    }

    public void registerInstances(Object... instances) {
        for (Object inst : instances) {
            AxisHandler ann = inst.getClass().getAnnotation(AxisHandler.class);
            if (ann == null) {
                throw new IllegalArgumentException(inst.getClass().getName() + " is not annotated with @AxisHandler");
            }
            // An empty value falls back to the simple class name, so an empty value on
            // OrderHandler registers "OrderHandler".
            String name = ann.value().isEmpty() ? inst.getClass().getSimpleName() : ann.value();
            handlers.put(name, inst);
            var handlerTypes = inferHandlerTypes(inst.getClass());
            // Without an inferable Axis interface the instance is reachable only through
            // name-based dispatch.
            if (handlerTypes.requestType() != null) {
                axisHandlers.put(name, new AxisRegisteredHandler(
                    name,
                    inst,
                    ann.type(),
                    handlerTypes.requestType(),
                    handlerTypes.responseType(),
                    idelVersion(inst.getClass())
                ));
            }
        }
    }

    /**
     * Uses the given types without inference and always adds a typed entry.
     */
    public SpringFabricRegistry registerAxis(Object handler, Class<?> requestType, Class<?> responseType) {
        AxisHandler ann = handler.getClass().getAnnotation(AxisHandler.class);
        if (ann == null) {
            throw new IllegalArgumentException(handler.getClass().getName() + " is not annotated with @AxisHandler");
        }
        String name = ann.value().isEmpty() ? handler.getClass().getSimpleName() : ann.value();
        handlers.put(name, handler);
        axisHandlers.put(name, new AxisRegisteredHandler(
            name,
            handler,
            ann.type(),
            requestType,
            responseType,
            idelVersion(handler.getClass())
        ));
        return this;
    }

    public Set<String> handlerNames() {
        return Collections.unmodifiableSet(handlers.keySet());
    }

    public Optional<Object> handler(String name) {
        return Optional.ofNullable(handlers.get(name));
    }

    public Optional<AxisRegisteredHandler> axisHandler(String intent) {
        return Optional.ofNullable(axisHandlers.get(intent));
    }

    /**
     * Immutable copy; later registrations are not reflected in it.
     */
    public Map<String, AxisRegisteredHandler> axisSnapshot() {
        return Map.copyOf(axisHandlers);
    }

    public Collection<Object> handlerInstances() {
        return Collections.unmodifiableCollection(handlers.values());
    }

    /**
     * Lists the typed intents first, then "name.method" for each non-private, non-synthetic method
     * declared on each handler class, so an overloaded name appears once per overload and
     * inherited methods are omitted.
     */
    public List<String> describeOperations() {
        List<String> ops = new ArrayList<>();
        ops.addAll(axisHandlers.keySet());
        for (Map.Entry<String, Object> e : handlers.entrySet()) {
            for (Method m : e.getValue().getClass().getDeclaredMethods()) {
                if (m.isSynthetic() || Modifier.isPrivate(m.getModifiers())) {
                    continue;
                }
                ops.add(e.getKey() + "." + m.getName());
            }
        }
        return ops;
    }

    /**
     * A blank version counts as none, which turns off the envelope version check for that handler.
     */
    private static String idelVersion(Class<?> type) {
        IdelBind bind = type.getAnnotation(IdelBind.class);
        if (bind != null && !bind.version().isBlank()) {
            return bind.version();
        }
        return null;
    }

    /**
     * Looks only at interfaces the class implements directly, then walks up its superclasses. For
     * example, implementing AxisCommandHandler<PlaceOrder, OrderId> gives (PlaceOrder, OrderId),
     * an event handler gives (T, Void), and finding none gives (null, null).
     */
    private static HandlerTypes inferHandlerTypes(Class<?> type) {
        for (var current : type.getGenericInterfaces()) {
            if (current instanceof ParameterizedType parameterized) {
                Type raw = parameterized.getRawType();
                if (raw == AxisCommandHandler.class || raw == AxisQueryHandler.class) {
                    return new HandlerTypes(
                        toClass(parameterized.getActualTypeArguments()[0]),
                        toClass(parameterized.getActualTypeArguments()[1])
                    );
                }
                if (raw == AxisEventHandler.class) {
                    return new HandlerTypes(toClass(parameterized.getActualTypeArguments()[0]), Void.class);
                }
            }
        }
        Class<?> superclass = type.getSuperclass();
        if (superclass != null && superclass != Object.class) {
            return inferHandlerTypes(superclass);
        }
        return new HandlerTypes(null, null);
    }

    /**
     * Parameterized arguments are reduced to their raw class, so List<String> gives List, and type
     * variables or wildcards give Object.
     */
    private static Class<?> toClass(Type type) {
        if (type instanceof Class<?> clazz) {
            return clazz;
        }
        if (type instanceof ParameterizedType parameterized && parameterized.getRawType() instanceof Class<?> clazz) {
            return clazz;
        }
        return Object.class;
    }

    private record HandlerTypes(Class<?> requestType, Class<?> responseType) {}
}
