package dev.eldelia.ipsecuritylist.rate;

/**
 * Outcome of a rate-limit check; a limited decision always reports at least one second of
 * cooldown.
 */
public record RateLimitDecision(boolean limited, long cooldownSeconds) {
    public static RateLimitDecision allowed() {
        return new RateLimitDecision(false, 0L);
    }

    public static RateLimitDecision limited(long cooldownSeconds) {
        return new RateLimitDecision(true, Math.max(1L, cooldownSeconds));
    }
}
