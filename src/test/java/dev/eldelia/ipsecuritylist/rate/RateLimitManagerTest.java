/*
 * Tests RateLimitManager.register, which counts attempts per address and returns a
 * RateLimitDecision. The settings helper passes 2 as the third argument, so the third counted
 * attempt in one window is limited. The first test checks that this attempt starts a 90-second
 * cooldown and that the cooldown is kept per address. The second checks when allowed attempts
 * count, that an expired window starts a fresh count, and that a disabled limiter never limits.
 */
package dev.eldelia.ipsecuritylist.rate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.eldelia.ipsecuritylist.config.RateLimitSettings;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class RateLimitManagerTest {
    /**
     * JUnit creates a new test instance for each test method by default, so each test starts with
     * a fresh manager.
     */
    private final RateLimitManager manager = new RateLimitManager();

    @Test
    void attemptPastTheMaximumStartsACooldownThatLimitsEveryAttempt() throws Exception {
        manager.configure(settings(true, false, Duration.ofSeconds(30)));
        InetAddress address = InetAddress.getByName("2001:db8::1");
        assertFalse(manager.register(address, false).limited());
        // The same IPv6 address written another way shares the first address's count, so this is
        // the second attempt, not a new address's first.
        assertFalse(manager.register(InetAddress.getByName("2001:0db8::0:1"), false).limited());
        // The third attempt is over the limit of 2, and the 90 is the 90-second cooldown from the
        // settings helper.
        assertEquals(new RateLimitDecision(true, 90), manager.register(address, false));
        assertTrue(manager.register(address, false).limited());
        // An allowed attempt (true) is not limited even while the cooldown is running.
        assertFalse(manager.register(address, true).limited());
        // Counts and cooldowns are per address, so another address is still free.
        assertFalse(manager.register(InetAddress.getByName("192.0.2.1"), false).limited());
    }

    @Test
    void allowedAttemptsCountOnlyWhenConfiguredAndTheWindowRestarts() throws Exception {
        InetAddress address = InetAddress.getByName("192.0.2.1");
        manager.configure(settings(true, false, Duration.ofSeconds(30)));
        for (int attempt = 0; attempt < 5; attempt++) {
            // countAllowed is false here, so these five allowed attempts never count toward the
            // limit.
            assertFalse(manager.register(address, true).limited());
        }
        manager.configure(settings(true, true, Duration.ofMillis(100)));
        manager.register(address, true);
        manager.register(address, true);
        // Sleeping 150 ms outlasts the 100 ms window, so the next attempt starts a new count of 1
        // instead of being the third.
        Thread.sleep(150);
        assertFalse(manager.register(address, true).limited());

        manager.configure(settings(false, true, Duration.ofSeconds(30)));
        // With enabled set to false nothing is limited, even with countAllowed on.
        assertFalse(manager.register(address, false).limited());
    }

    private static RateLimitSettings settings(boolean enabled, boolean countAllowed, Duration window) {
        return new RateLimitSettings(enabled, countAllowed, 2, window, Duration.ofSeconds(90), Duration.ofMinutes(10));
    }
}
