/*
 * Tests StatsManager, which records each access decision per address and renders summary, per-IP
 * and top-IP text lines. The first test shows that the tracked-IP cap bounds only the per-IP
 * entries, while the totals still count every attempt. It also shows that each rate-limited
 * attempt counts as blocked too, and that reset or disabled settings stop the counting. The second
 * test checks that the busiest address is listed first.
 */
package dev.eldelia.ipsecuritylist.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.eldelia.ipsecuritylist.access.AccessDecision;
import dev.eldelia.ipsecuritylist.access.AccessDecisionType;
import dev.eldelia.ipsecuritylist.config.StatsSettings;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class StatsManagerTest {
    private static final AccessDecision ALLOWED = AccessDecision.allowed(AccessDecisionType.ALLOWED, "10.0.0.0/8");
    /**
     * A rate-limited decision, carrying a wait of 90 seconds; the summary counts it under both
     * Blocked and Rate limited.
     */
    private static final AccessDecision LIMITED = AccessDecision.rateLimited("Rate limited.", 90);

    private final StatsManager manager = new StatsManager();

    @Test
    void totalsCountEveryAttemptWhilePerIpEntriesStopAtTheCap() throws Exception {
        // The second argument, 1, caps the tracked addresses at one entry.
        manager.configure(new StatsSettings(true, 1, Duration.ofDays(1)));
        manager.record(InetAddress.getByName("2001:db8::1"), ALLOWED);
        // This is the same address as above, written with a leading zero, so it adds to the first
        // entry.
        manager.record(InetAddress.getByName("2001:0db8::1"), LIMITED);
        // This attempt is counted in the totals but gets no entry, since the cap of one is already
        // used, hence the No statistics line below.
        manager.record(InetAddress.getByName("192.0.2.1"), LIMITED);

        // Three attempts, 1 allowed and 2 rate limited, and each rate-limited attempt is counted
        // as blocked as well.
        assertEquals(List.of("Total attempts: 3", "Allowed: 1", "Blocked: 2", "Rate limited: 2", "Tracked IPs: 1"), manager.summaryLines());
        // Per-IP lines are positional: index 3 holds the blocked count and index 6 the last
        // reason.
        assertEquals("Blocked: 1", manager.ipLines("2001:db8::1").get(3));
        assertEquals("Last reason: RATE_LIMITED", manager.ipLines("2001:db8::1").get(6));
        assertEquals(List.of("No statistics for IP: 192.0.2.1"), manager.ipLines("192.0.2.1"));
        assertTrue(manager.topIpLines(10).get(0).startsWith("2001:db8::1 total=2 allowed=1 blocked=1 rateLimited=1"));

        manager.reset();
        assertEquals("Total attempts: 0", manager.summaryLines().get(0));
        // With stats disabled, record leaves the total at 0.
        manager.configure(new StatsSettings(false, 1, Duration.ofDays(1)));
        manager.record(InetAddress.getByName("192.0.2.1"), ALLOWED);
        assertEquals("Total attempts: 0", manager.summaryLines().get(0));
    }

    @Test
    void busiestAddressesComeFirst() throws Exception {
        manager.configure(new StatsSettings(true, 10, Duration.ofDays(1)));
        manager.record(InetAddress.getByName("192.0.2.1"), ALLOWED);
        manager.record(InetAddress.getByName("192.0.2.2"), ALLOWED);
        manager.record(InetAddress.getByName("192.0.2.2"), ALLOWED);

        List<String> top = manager.topIpLines(1);
        assertEquals(1, top.size());
        assertTrue(top.get(0).startsWith("192.0.2.2 total=2"));
    }
}
