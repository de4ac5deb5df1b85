/*
 * Rate-limit switches and limits; each duration comes from whole seconds, so window-seconds 30
 * becomes 30 seconds.
 */
package dev.eldelia.ipsecuritylist.config;

import java.time.Duration;

public record RateLimitSettings(
        boolean enabled,
        boolean countAllowedAttempts,
        int maxAttempts,
        Duration window,
        Duration cooldown,
        Duration cleanupAfter
) {
}
