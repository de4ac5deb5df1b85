/*
 * Every outcome an access check can produce, each fixed as allowing or denying the login;
 * AccessDecision.allowed() reads this flag, so a new constant must choose its flag.
 */
package dev.eldelia.ipsecuritylist.access;

public enum AccessDecisionType {
    ALLOWED(true),
    TEMPORARY_ALLOWED(true),
    PANIC_ADMIN_ALLOWED(true),
    UUID_BYPASS_ALLOWED(true),
    DISABLED_ALLOWED(true),
    DENIED_NOT_LISTED(false),
    DENIED_UUID(false),
    DENIED_PANIC(false),
    DENIED_CONFIG_ERROR(false),
    DENIED_PROXY(false),
    RATE_LIMITED(false);

    private final boolean allowed;

    AccessDecisionType(boolean allowed) {
        this.allowed = allowed;
    }

    public boolean allowed() {
        return allowed;
    }
}
