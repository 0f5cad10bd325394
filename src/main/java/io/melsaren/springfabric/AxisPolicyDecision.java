/*
 * Outcome of a policy check: a decision, an optional denial code and a reason.
 */
package io.melsaren.springfabric;

public record AxisPolicyDecision(
        AxisDecision decision,
        AxisDenialCode denialCode,
        String reason
) {
    public static AxisPolicyDecision allow() {
        // An allow carries no denial code, so denialCode() is null on this path.
        return new AxisPolicyDecision(AxisDecision.ALLOW, null, "allowed");
    }

    public static AxisPolicyDecision deny(AxisDenialCode code, String reason) {
        return new AxisPolicyDecision(AxisDecision.DENY, code, reason);
    }

    /**
     * Compares with ALLOW, so a DENY or a null decision counts as not allowed.
     */
    public boolean allowed() {
        return decision == AxisDecision.ALLOW;
    }
}
