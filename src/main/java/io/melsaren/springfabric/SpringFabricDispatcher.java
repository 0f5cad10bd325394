/*
 * Routes two kinds of calls to registered handlers and reports rejections and handler failures as
 * SpringFabricResponse values with an HTTP-style status. An AxisEnvelope is looked up by intent,
 * then passes a version check, a class-level permission check, class-level guards and payload
 * conversion before interceptors wrap the typed handle call. A SpringFabricRequest is looked up by
 * handler name, its operation method is found by reflection, it is checked against class and
 * method permissions and guards, and its payload is bound to the method's parameters by name
 * before invocation. Guard and interceptor instances are cached in two maps shared by both paths,
 * and each failed step returns early so later steps never run.
 */
package io.melsaren.springfabric;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class SpringFabricDispatcher {
    private final SpringFabricRegistry registry;
    private final Map<Class<?>, AxisGuardHandler> guards = new LinkedHashMap<>();
    private final Map<Class<?>, AxisInterceptorHandler> interceptors = new LinkedHashMap<>();

    public SpringFabricDispatcher(SpringFabricRegistry registry) {
        this.registry = registry;
    }

    public static SpringFabricDispatcher create(SpringFabricRegistry registry) {
        return new SpringFabricDispatcher(registry);
    }

    /**
     * Registering an instance under its class makes later guard lookups use it instead of
     * constructing one; a second call with the same type replaces the first. Returns this so calls
     * can be chained.
     */
    public <T extends AxisGuardHandler> SpringFabricDispatcher guard(Class<T> type, T guard) {
        guards.put(type, guard);
        return this;
    }

    public <T extends AxisInterceptorHandler> SpringFabricDispatcher interceptor(Class<T> type, T interceptor) {
        interceptors.put(type, interceptor);
        return this;
    }

    /**
     * Checks run in a fixed order, with intent lookup (404), version (409), permissions (403),
     * guards (403) and payload conversion (400), so a call that fails an earlier check is never
     * seen by later guards or interceptors.
     */
    public SpringFabricResponse dispatch(AxisEnvelope envelope) {
        var registered = registry.axisHandler(envelope.intent());
        if (registered.isEmpty()) {
            return SpringFabricResponse.failure(404, envelope.intent(), "handle", "SPRINGFABRIC_INTENT_NOT_REGISTERED", "No AXIS handler registered for intent " + envelope.intent());
        }
        var handler = registered.get();
        // Only a handler that declares a version is checked: handler "2" with envelope null or "3"
        // gives 409, while a handler with a null version accepts any envelope version.
        if (handler.idelVersion() != null && (envelope.idelVersion() == null || !handler.idelVersion().equals(envelope.idelVersion()))) {
            return SpringFabricResponse.failure(409, envelope.intent(), "handle", "SPRINGFABRIC_VERSION_MISMATCH", "IDEL version mismatch for intent " + envelope.intent());
        }
        // Permissions come from the envelope's comma-separated "permissions" index, and only the
        // handler class's @RequirePermission is consulted on this path.
        if (!hasRequiredPermissions(handler.handler().getClass(), permissions(envelope))) {
            return SpringFabricResponse.failure(403, envelope.intent(), "handle", "SPRINGFABRIC_PERMISSION_DENIED", "Caller is missing the required AXIS permission");
        }
        var guardDecision = axisGuardsAllow(handler, envelope);
        if (!guardDecision.allowed()) {
            // The first denying guard's own code and reason are reported, with a generic code used
            // when the decision carries no denial code.
            return SpringFabricResponse.failure(403, envelope.intent(), "handle", guardDecision.denialCode() == null ? "SPRINGFABRIC_GUARD_DENIED" : guardDecision.denialCode().code(), guardDecision.reason());
        }
        Object payload;
        try {
            payload = convertPayload(envelope.payload(), handler.requestType());
        } catch (IllegalArgumentException e) {
            return SpringFabricResponse.failure(400, envelope.intent(), "handle", "SPRINGFABRIC_SCHEMA_INVALID", e.getMessage());
        }
        try {
            // Interceptors run in annotation order; a RuntimeException from any before, the
            // handler or any after reaches the catch below, where onError is called on every
            // resolved interceptor.
            for (var interceptor : axisInterceptors(handler)) {
                interceptor.before(envelope, handler);
            }
            Object result = executeAxisHandler(handler, payload);
            for (var interceptor : axisInterceptors(handler)) {
                interceptor.after(envelope, handler, result);
            }
            // This path always reports 200; @AxisResult is read only by the name-based dispatch.
            return SpringFabricResponse.success(200, envelope.intent(), "handle", result);
        } catch (RuntimeException e) {
            for (var interceptor : axisInterceptors(handler)) {
                interceptor.onError(envelope, handler, e);
            }
            return SpringFabricResponse.failure(500, envelope.intent(), "handle", "SPRINGFABRIC_DISPATCH_ERROR", e.getMessage());
        }
    }

    public SpringFabricResponse dispatch(SpringFabricRequest request) {
        var handler = registry.handler(request.handlerName());
        if (handler.isEmpty()) {
            return SpringFabricResponse.failure(404, request.handlerName(), request.operationName(), "SPRINGFABRIC_HANDLER_NOT_FOUND", "No Axis handler named " + request.handlerName());
        }
        // The operation is matched by name alone, so for overloaded names the first method found
        // is used, and getMethods returns methods in no particular order.
        var operation = operation(handler.get().getClass(), request.operationName());
        if (operation.isEmpty()) {
            return SpringFabricResponse.failure(404, request.handlerName(), request.operationName(), "SPRINGFABRIC_OPERATION_NOT_FOUND", "No Axis operation named " + request.operationName() + " on handler " + request.handlerName());
        }
        Method method = operation.get();
        // Both the class and the method annotation must be satisfied.
        if (!hasRequiredPermissions(handler.get().getClass(), method, request.permissions())) {
            return SpringFabricResponse.failure(403, request.handlerName(), request.operationName(), "SPRINGFABRIC_PERMISSION_DENIED", "Caller is missing the required Axis permission");
        }
        // The granted permission set is stored under "permissions" in the context metadata,
        // replacing any metadata entry with that key.
        var context = new AxisCallContext(request.handlerName(), request.operationName(), metadataWithPermissions(request));
        if (!guardsAllow(handler.get().getClass(), method, context)) {
            return SpringFabricResponse.failure(403, request.handlerName(), request.operationName(), "SPRINGFABRIC_GUARD_DENIED", "Axis guard rejected the call");
        }
        Object[] args;
        try {
            args = arguments(method, request.payload());
        } catch (IllegalArgumentException e) {
            return SpringFabricResponse.failure(400, request.handlerName(), request.operationName(), "SPRINGFABRIC_BAD_PAYLOAD", e.getMessage());
        }
        try {
            // Needed because the second lookup loop in operation can return protected or
            // package-private methods.
            method.setAccessible(true);
            Object result = method.invoke(handler.get(), args);
            AxisResult axisResult = method.getAnnotation(AxisResult.class);
            int status = axisResult == null ? 200 : axisResult.status();
            return SpringFabricResponse.success(status, request.handlerName(), request.operationName(), result);
        } catch (IllegalAccessException e) {
            return SpringFabricResponse.failure(500, request.handlerName(), request.operationName(), "SPRINGFABRIC_ACCESS_ERROR", e.getMessage());
        } catch (InvocationTargetException e) {
            // Reports the handler's own exception message rather than the reflective wrapper's,
            // falling back to the wrapper when it has no cause.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            return SpringFabricResponse.failure(500, request.handlerName(), request.operationName(), "SPRINGFABRIC_HANDLER_ERROR", cause.getMessage());
        }
    }

    /**
     * Public methods, inherited ones included, are searched first, skipping those declared by
     * Object; then non-private methods declared on the class itself, so an overridden toString is
     * found but an inherited Object method is not.
     */
    private static Optional<Method> operation(Class<?> type, String operationName) {
        for (Method method : type.getMethods()) {
            if (method.getDeclaringClass() != Object.class && method.getName().equals(operationName)) {
                return Optional.of(method);
            }
        }
        for (Method method : type.getDeclaredMethods()) {
            if (!Modifier.isPrivate(method.getModifiers()) && method.getName().equals(operationName)) {
                return Optional.of(method);
            }
        }
        return Optional.empty();
    }

    /**
     * Class-level guards run first, and a class denial skips the method-level guards.
     */
    private boolean guardsAllow(Class<?> type, Method method, AxisCallContext context) {
        return guardsAllow(type.getAnnotation(AxisGuard.class), context)
                && guardsAllow(method.getAnnotation(AxisGuard.class), context);
    }

    /**
     * Builds a synthetic envelope with intent "handler.operation" (e.g. "Orders.place") and a
     * synthetic COMMAND registration whose handler object is the call context, so the same
     * AxisGuardHandler interface serves both paths; only the allowed flag of each decision is
     * used.
     */
    private boolean guardsAllow(AxisGuard annotation, AxisCallContext context) {
        if (annotation == null) {
            return true;
        }
        var envelope = AxisEnvelope.of(context.handlerName() + "." + context.operationName(), context.metadata());
        var handler = new AxisRegisteredHandler(envelope.intent(), context, HandlerType.COMMAND, Map.class, Object.class, null);
        for (Class<?> guardType : annotation.value()) {
            AxisGuardHandler guard = guards.computeIfAbsent(guardType, SpringFabricDispatcher::instantiateGuard);
            if (!guard.check(envelope, handler).allowed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs an accessible no-arg constructor; any failure becomes an IllegalStateException, which
     * is thrown out of dispatch because guards are checked outside its try blocks.
     */
    private static AxisGuardHandler instantiateGuard(Class<?> type) {
        try {
            return (AxisGuardHandler) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate Axis guard " + type.getName(), e);
        } catch (ClassCastException e) {
            throw new IllegalStateException("Axis guard does not implement AxisGuardHandler: " + type.getName(), e);
        }
    }

    private AxisPolicyDecision axisGuardsAllow(AxisRegisteredHandler handler, AxisEnvelope envelope) {
        AxisGuard annotation = handler.handler().getClass().getAnnotation(AxisGuard.class);
        if (annotation == null) {
            return AxisPolicyDecision.allow();
        }
        for (Class<?> guardType : annotation.value()) {
            AxisGuardHandler guard = guards.computeIfAbsent(guardType, SpringFabricDispatcher::instantiateGuard);
            var decision = guard.check(envelope, handler);
            if (!decision.allowed()) {
                return decision;
            }
        }
        return AxisPolicyDecision.allow();
    }

    /**
     * A missing or blank index gives an empty set; " read, ,write " gives {read, write}, with
     * blanks dropped and whitespace trimmed.
     */
    private Set<String> permissions(AxisEnvelope envelope) {
        String raw = envelope.indexes().getOrDefault("permissions", "");
        if (raw.isBlank()) {
            return Set.of();
        }
        return Arrays.stream(raw.split(","))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .collect(Collectors.toUnmodifiableSet());
    }

    private static boolean hasRequiredPermissions(Class<?> type, Set<String> granted) {
        return hasRequiredPermissions(type.getAnnotation(RequirePermission.class), granted);
    }

    /**
     * Builds a new list on each call, but the instances come from the shared cache, so the before,
     * after and onError phases see the same objects in annotation order.
     */
    private List<AxisInterceptorHandler> axisInterceptors(AxisRegisteredHandler handler) {
        AxisInterceptor annotation = handler.handler().getClass().getAnnotation(AxisInterceptor.class);
        if (annotation == null) {
            return List.of();
        }
        List<AxisInterceptorHandler> resolved = new ArrayList<>();
        for (Class<?> type : annotation.value()) {
            AxisInterceptorHandler interceptor = interceptors.computeIfAbsent(type, SpringFabricDispatcher::instantiateInterceptor);
            resolved.add(interceptor);
        }
        return resolved;
    }

    private static AxisInterceptorHandler instantiateInterceptor(Class<?> type) {
        try {
            return (AxisInterceptorHandler) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate Axis interceptor " + type.getName(), e);
        } catch (ClassCastException e) {
            throw new IllegalStateException("Axis interceptor does not implement AxisInterceptorHandler: " + type.getName(), e);
        }
    }

    /**
     * The registered type selects the interface cast; a target that does not implement it raises
     * ClassCastException, which dispatch reports as 500. Event handlers produce a null result.
     */
    private static Object executeAxisHandler(AxisRegisteredHandler handler, Object payload) {
        Object target = handler.handler();
        return switch (handler.type()) {
            case COMMAND -> ((AxisCommandHandler<Object, ?>) target).handle(payload);
            case QUERY -> ((AxisQueryHandler<Object, ?>) target).handle(payload);
            case EVENT -> {
                ((AxisEventHandler<Object>) target).handle(payload);
                yield null;
            }
        };
    }

    private static boolean hasRequiredPermissions(Class<?> type, Method method, Set<String> granted) {
        return hasRequiredPermissions(type.getAnnotation(RequirePermission.class), granted)
                && hasRequiredPermissions(method.getAnnotation(RequirePermission.class), granted);
    }

    /**
     * A missing annotation or an empty list allows the call; with any=true one match is enough,
     * otherwise all are required. For value {a,b} and granted {a}, any gives true and all gives
     * false.
     */
    private static boolean hasRequiredPermissions(RequirePermission permission, Set<String> granted) {
        if (permission == null || permission.value().length == 0) {
            return true;
        }
        if (permission.any()) {
            for (String required : permission.value()) {
                if (granted.contains(required)) {
                    return true;
                }
            }
            return false;
        }
        for (String required : permission.value()) {
            if (!granted.contains(required)) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Object> metadataWithPermissions(SpringFabricRequest request) {
        // Copied so the request's own metadata map is never modified.
        var metadata = new LinkedHashMap<>(request.metadata());
        metadata.put("permissions", request.permissions());
        return metadata;
    }

    /**
     * Each parameter is read from the payload under its resolved name; a single-parameter method
     * also accepts a "value" key when its named key is absent or null, so place(String id) with
     * {"value":"42"} gets "42".
     */
    private static Object[] arguments(Method method, Map<String, Object> payload) {
        Parameter[] parameters = method.getParameters();
        Object[] values = new Object[parameters.length];
        String[] names = parameterNames(method, parameters);
        for (int i = 0; i < parameters.length; i++) {
            Object raw = payload.get(names[i]);
            if (raw == null && parameters.length == 1 && payload.containsKey("value")) {
                raw = payload.get("value");
            }
            values[i] = convert(raw, parameters[i].getType(), names[i]);
        }
        return values;
    }

    private static String[] parameterNames(Method method, Parameter[] parameters) {
        String[] names = new String[parameters.length];
        AxisContract contract = method.getAnnotation(AxisContract.class);
        String[] contractParams = contract == null ? new String[0] : contract.params();
        for (int i = 0; i < parameters.length; i++) {
            if (i < contractParams.length && !contractParams[i].isBlank()) {
                names[i] = declaredParamName(contractParams[i]);
            } else if (parameters[i].isNamePresent()) {
                names[i] = parameters[i].getName();
            } else {
                names[i] = "arg" + i;
            }
        }
        return names;
    }

    /**
     * Keeps the last space-separated token and strips "[]", so "String[] tags" gives "tags" and
     * "ids[]" gives "ids".
     */
    private static String declaredParamName(String value) {
        String trimmed = value.trim();
        int space = trimmed.lastIndexOf(' ');
        String name = space >= 0 ? trimmed.substring(space + 1) : trimmed;
        return name.replace("[]", "").trim();
    }

    /**
     * Numbers are parsed from the value's string form, so Integer 42 becomes 42L for a long, but
     * Double 3.0 fails parseInt("3.0") for an int. Booleans are true only for "true" in any case,
     * and enums need the exact constant name.
     */
    private static Object convert(Object raw, Class<?> targetType, String name) {
        // A missing value becomes null for reference types but is rejected for primitives, which
        // cannot hold null.
        if (raw == null) {
            if (targetType.isPrimitive()) {
                throw new IllegalArgumentException("Missing required primitive parameter " + name);
            }
            return null;
        }
        if (targetType.isInstance(raw)) {
            return raw;
        }
        if (targetType == String.class) {
            return String.valueOf(raw);
        }
        if (targetType == int.class || targetType == Integer.class) {
            return Integer.parseInt(String.valueOf(raw));
        }
        if (targetType == long.class || targetType == Long.class) {
            return Long.parseLong(String.valueOf(raw));
        }
        if (targetType == double.class || targetType == Double.class) {
            return Double.parseDouble(String.valueOf(raw));
        }
        if (targetType == boolean.class || targetType == Boolean.class) {
            return Boolean.parseBoolean(String.valueOf(raw));
        }
        if (targetType.isEnum()) {
            return Enum.valueOf((Class<Enum>) targetType, String.valueOf(raw));
        }
        if (targetType == Map.class && raw instanceof Map<?, ?> map) {
            return map;
        }
        throw new IllegalArgumentException("Cannot convert parameter " + name + " to " + targetType.getName());
    }

    /**
     * A null payload is rejected, an Object target or an instance of the target passes through, a
     * map is bound field by field, and anything else goes through scalar conversion.
     */
    private static Object convertPayload(Object payload, Class<?> requestType) {
        if (payload == null) {
            throw new IllegalArgumentException("Payload is required");
        }
        if (requestType == Object.class || requestType.isInstance(payload)) {
            return payload;
        }
        if (payload instanceof Map<?, ?> map) {
            return mapToType(map, requestType);
        }
        return convert(payload, requestType, "payload");
    }

    /**
     * Map keys must be strings. Records are built through their canonical constructor; other types
     * need a no-arg constructor, after which only keys that match the class's own non-static
     * fields are set, so other fields keep their constructed values.
     */
    private static Object mapToType(Map<?, ?> rawMap, Class<?> requestType) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (var entry : rawMap.entrySet()) {
            if (entry.getKey() instanceof String key) {
                values.put(key, entry.getValue());
            } else {
                throw new IllegalArgumentException("Payload map keys must be strings");
            }
        }
        if (requestType.isRecord()) {
            return mapToRecord(values, requestType);
        }
        try {
            Object instance = requestType.getDeclaredConstructor().newInstance();
            for (Field field : requestType.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (!values.containsKey(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                field.set(instance, convert(values.get(field.getName()), field.getType(), field.getName()));
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot construct payload type " + requestType.getName(), e);
        }
    }

    /**
     * Every component key must be present, though its value may be null for reference types; the
     * canonical constructor is found from the component types in declaration order.
     */
    private static Object mapToRecord(Map<String, Object> values, Class<?> requestType) {
        RecordComponent[] components = requestType.getRecordComponents();
        Class<?>[] parameterTypes = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            RecordComponent component = components[i];
            if (!values.containsKey(component.getName())) {
                throw new IllegalArgumentException("Missing required field: " + component.getName());
            }
            parameterTypes[i] = component.getType();
            args[i] = convert(values.get(component.getName()), component.getType(), component.getName());
        }
        try {
            Constructor<?> constructor = requestType.getDeclaredConstructor(parameterTypes);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot construct record payload " + requestType.getName(), e);
        }
    }
}
