/*
 * Counts attempts per normalized IP in fixed windows and puts an IP into a cooldown once it
 * exceeds the attempt limit. configure swaps the settings reference, register reads one snapshot
 * per call, and cleanup drops buckets idle longer than cleanupAfter.
 */
package dev.eldelia.ipsecuritylist.rate;

import dev.eldelia.ipsecuritylist.config.RateLimitSettings;
import dev.eldelia.ipsecuritylist.net.IpAddressUtil;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;

public final class RateLimitManager {
    private final ConcurrentHashMap<String, Bucket> buckets = new ConcurrentHashMap<>();
    /**
     * Defaults keep limiting disabled until configure is called.
     */
    private volatile RateLimitSettings settings = new RateLimitSettings(
            false,
            false,
            8,
            Duration.ofSeconds(30),
            Duration.ofSeconds(90),
            Duration.ofMinutes(10)
    );

    public void configure(RateLimitSettings nextSettings) {
        this.settings = nextSettings;
    }

    public RateLimitDecision register(InetAddress address, boolean accessAllowed) {
        RateLimitSettings current = settings;
        // Calls skipped here create no bucket, so a disabled limiter tracks nothing.
        if (!current.enabled() || (accessAllowed && !current.countAllowedAttempts())) {
            return RateLimitDecision.allowed();
        }

        String key = IpAddressUtil.normalize(address);
        long now = System.currentTimeMillis();
        Bucket bucket = buckets.computeIfAbsent(key, ignored -> new Bucket(now));
        // computeIfAbsent hands every caller the same Bucket for a key, so locking it serializes
        // window and counter updates for one IP.
        synchronized (bucket) {
            if (bucket.cooldownUntilMillis > now) {
                // Rejections during a cooldown return before counting, leaving attempts and
                // lastSeenMillis unchanged.
                return RateLimitDecision.limited(secondsRemaining(bucket.cooldownUntilMillis, now));
            }

            // Once a cooldown passes, attempts is cleared only if the window has also expired.
            if (now - bucket.windowStartedMillis > current.window().toMillis()) {
                bucket.windowStartedMillis = now;
                bucket.attempts = 0;
            }

            bucket.attempts++;
            bucket.lastSeenMillis = now;
            // With maxAttempts 8, the ninth attempt inside one window starts a cooldown, 90
            // seconds under the defaults.
            if (bucket.attempts > current.maxAttempts()) {
                bucket.cooldownUntilMillis = now + current.cooldown().toMillis();
                return RateLimitDecision.limited(secondsRemaining(bucket.cooldownUntilMillis, now));
            }
        }

        return RateLimitDecision.allowed();
    }

    public void cleanup() {
        RateLimitSettings current = settings;
        long cutoff = System.currentTimeMillis() - current.cleanupAfter().toMillis();
        buckets.entrySet().removeIf(entry -> entry.getValue().lastSeenMillis < cutoff);
    }

    public int trackedIpCount() {
        return buckets.size();
    }

    private static long secondsRemaining(long cooldownUntilMillis, long now) {
        // Rounds up: 1500 ms left gives 2 seconds.
        return Math.max(1L, (cooldownUntilMillis - now + 999L) / 1000L);
    }

    private static final class Bucket {
        /**
         * Volatile so cleanup can read lastSeenMillis without the bucket lock; attempts is only
         * touched under it.
         */
        private volatile long windowStartedMillis;
        private volatile long lastSeenMillis;
        private volatile long cooldownUntilMillis;
        private int attempts;

        private Bucket(long now) {
            this.windowStartedMillis = now;
            this.lastSeenMillis = now;
        }
    }
}
