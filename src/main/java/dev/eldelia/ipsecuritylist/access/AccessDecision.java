/*
 * Immutable outcome of an access check: the decision type, the kick message, the canonical entry
 * that matched (empty when none) and, for rate limiting only, a cooldown clamped to zero or more;
 * allowed() defers to the type.
 */
package dev.eldelia.ipsecuritylist.access;

public record AccessDecision(
        AccessDecisionType type,
        String message,
        String matchedEntry,
        long cooldownSeconds
) {
    public boolean allowed() {
        return type.allowed();
    }

    public static AccessDecision allowed(AccessDecisionType type, String matchedEntry) {
        return new AccessDecision(type, "", matchedEntry, 0L);
    }

    public static AccessDecision denied(AccessDecisionType type, String message, String matchedEntry) {
        return new AccessDecision(type, message, matchedEntry, 0L);
    }

    public static AccessDecision rateLimited(String message, long cooldownSeconds) {
        return new AccessDecision(AccessDecisionType.RATE_LIMITED, message, "", Math.max(0L, cooldownSeconds));
    }
}
