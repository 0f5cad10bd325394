/*
 * Policy check that rules on an envelope and a registered handler, plus a default adapter for
 * checks that start from a call context.
 */
package io.melsaren.springfabric;

public interface AxisGuardHandler {
    AxisPolicyDecision check(AxisEnvelope envelope, AxisRegisteredHandler handler);

    /**
     * Builds an envelope from the call context, using its metadata as payload,
     * and delegates to {@link #check}.
     */
    default boolean canActivate(AxisCallContext context) {
        // For example, handler "orders" and operation "create" give intent "orders.create"; empty
        // names still give "." which is not blank, so construction succeeds.
        AxisEnvelope envelope = AxisEnvelope.of(
                context.handlerName() + "." + context.operationName(),
                context.metadata());
        // Builds a stand-alone record whose handler is this guard, typed COMMAND, with Object
        // request and response types and a null version.
        AxisRegisteredHandler handler = new AxisRegisteredHandler(
                envelope.intent(),
                this,
                HandlerType.COMMAND,
                Object.class,
                Object.class,
                null);
        // Only an ALLOW decision yields true; the denial code and reason are dropped.
        return check(envelope, handler).allowed();
    }
}
