/*
 * Reasons a policy decision can give for a denial, each tied to a fixed lowercase hyphenated
 * string.
 */
package io.melsaren.springfabric;

public enum AxisDenialCode {
    INTENT_NOT_REGISTERED("intent-not-registered"),
    SCHEMA_INVALID("schema-invalid"),
    POLICY_DENIED("policy-denied"),
    VERSION_MISMATCH("version-mismatch"),
    EXTENSION_NOT_FOUND("extension-not-found"),
    HANDLER_TYPE_MISMATCH("handler-type-mismatch"),
    DISPATCH_ERROR("dispatch-error");

    /**
     * Set once per constant; it is separate from the constant's name, so renaming a constant keeps
     * its code.
     */
    private final String code;

    AxisDenialCode(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }
}
