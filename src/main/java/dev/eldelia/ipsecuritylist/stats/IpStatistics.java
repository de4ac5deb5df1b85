/*
 * Holds one IP's attempt counters plus the time and reason of its latest attempt. LongAdder
 * counters keep concurrent increments cheap; the last time and reason are separate atomics, not
 * updated as one unit, so a reader may see them from different record calls.
 */
package dev.eldelia.ipsecuritylist.stats;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

public final class IpStatistics {
    private final LongAdder total = new LongAdder();
    private final LongAdder allowed = new LongAdder();
    private final LongAdder blocked = new LongAdder();
    private final LongAdder rateLimited = new LongAdder();
    /**
     * Stays 0 until the first record call, which StatsManager.cleanup relies on to spare entries
     * not yet stamped.
     */
    private final AtomicLong lastAttemptMillis = new AtomicLong();
    private final AtomicReference<String> lastReason = new AtomicReference<>("");

    public void record(boolean isAllowed, boolean isRateLimited, String reason, long now) {
        total.increment();
        if (isAllowed) {
            allowed.increment();
        } else {
            // Every attempt counts in exactly one of allowed or blocked; rateLimited is an extra
            // tally on top.
            blocked.increment();
        }
        if (isRateLimited) {
            rateLimited.increment();
        }
        lastAttemptMillis.set(now);
        lastReason.set(reason);
    }

    public long total() {
        return total.sum();
    }

    public long allowed() {
        return allowed.sum();
    }

    public long blocked() {
        return blocked.sum();
    }

    public long rateLimited() {
        return rateLimited.sum();
    }

    public long lastAttemptMillis() {
        return lastAttemptMillis.get();
    }

    public String lastReason() {
        return lastReason.get();
    }
}
