/*
 * The two outcomes a policy decision can carry; AxisPolicyDecision.allowed() tests for ALLOW.
 */
package io.melsaren.springfabric;

public enum AxisDecision {
    ALLOW,
    DENY
}
