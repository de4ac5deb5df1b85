/*
 * Aggregates access decisions into global totals and capped per-IP statistics, and formats both as
 * text lines. While enabled, record bumps the global counters for every decision, then updates an
 * existing IpStatistics or creates one only while fewer than maxTrackedIps IPs are tracked.
 * cleanup evicts IPs whose last attempt is older than retainFor, and reset clears both the map and
 * the totals.
 */
package dev.eldelia.ipsecuritylist.stats;

import dev.eldelia.ipsecuritylist.access.AccessDecision;
import dev.eldelia.ipsecuritylist.access.AccessDecisionType;
import dev.eldelia.ipsecuritylist.config.StatsSettings;
import dev.eldelia.ipsecuritylist.net.IpAddressUtil;

import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public final class StatsManager {
    private final ConcurrentHashMap<String, IpStatistics> perIp = new ConcurrentHashMap<>();
    private final LongAdder total = new LongAdder();
    private final LongAdder allowed = new LongAdder();
    private final LongAdder blocked = new LongAdder();
    private final LongAdder rateLimited = new LongAdder();
    /**
     * Defaults keep recording off until configure is called; the per-IP cap defaults to 10,000 and
     * retention to one day.
     */
    private volatile StatsSettings settings = new StatsSettings(false, 10_000, Duration.ofDays(1));

    public void configure(StatsSettings nextSettings) {
        this.settings = nextSettings;
    }

    public void record(InetAddress address, AccessDecision decision) {
        StatsSettings current = settings;
        if (!current.enabled()) {
            return;
        }

        boolean isAllowed = decision.allowed();
        boolean isRateLimited = decision.type() == AccessDecisionType.RATE_LIMITED;
        total.increment();
        if (isAllowed) {
            allowed.increment();
        } else {
            blocked.increment();
        }
        if (isRateLimited) {
            rateLimited.increment();
        }

        // Keys are the normalized text form, so different spellings of one IPv6 address share an
        // entry.
        String ip = IpAddressUtil.normalize(address);
        IpStatistics stats = perIp.get(ip);
        if (stats == null) {
            // Once the cap is reached, attempts from new IPs still count in the global totals but
            // get no entry; already tracked IPs keep updating.
            if (perIp.size() >= current.maxTrackedIps()) {
                return;
            }
            // computeIfAbsent makes concurrent first attempts from one IP share a single
            // IpStatistics.
            stats = perIp.computeIfAbsent(ip, ignored -> new IpStatistics());
        }
        // The decision type's name becomes the IP's last reason, and the timestamp is taken here
        // rather than passed in.
        stats.record(isAllowed, isRateLimited, decision.type().name(), System.currentTimeMillis());
    }

    public List<String> summaryLines() {
        List<String> lines = new ArrayList<>();
        lines.add("Total attempts: " + total.sum());
        lines.add("Allowed: " + allowed.sum());
        lines.add("Blocked: " + blocked.sum());
        lines.add("Rate limited: " + rateLimited.sum());
        lines.add("Tracked IPs: " + perIp.size());
        return lines;
    }

    public List<String> topIpLines(int limit) {
        // Sorts entries by total, highest first; a negative limit makes Stream.limit throw
        // IllegalArgumentException.
        return perIp.entrySet().stream()
                .sorted(Comparator.comparingLong((Map.Entry<String, IpStatistics> entry) -> entry.getValue().total()).reversed())
                .limit(limit)
                .map(entry -> entry.getKey()
                        + " total=" + entry.getValue().total()
                        + " allowed=" + entry.getValue().allowed()
                        + " blocked=" + entry.getValue().blocked()
                        + " rateLimited=" + entry.getValue().rateLimited()
                        + " last=" + Instant.ofEpochMilli(entry.getValue().lastAttemptMillis())
                        + " reason=" + entry.getValue().lastReason())
                .toList();
    }

    public List<String> ipLines(String ip) {
        // Looks up the raw string, so the caller must pass the normalized form, such as compressed
        // IPv6, to find an entry.
        IpStatistics stats = perIp.get(ip);
        if (stats == null) {
            return List.of("No statistics for IP: " + ip);
        }
        return List.of(
                "IP: " + ip,
                "Total attempts: " + stats.total(),
                "Allowed: " + stats.allowed(),
                "Blocked: " + stats.blocked(),
                "Rate limited: " + stats.rateLimited(),
                "Last attempt: " + Instant.ofEpochMilli(stats.lastAttemptMillis()),
                "Last reason: " + stats.lastReason()
        );
    }

    public void cleanup() {
        StatsSettings current = settings;
        long cutoff = System.currentTimeMillis() - current.retainFor().toMillis();
        // The lastAttemptMillis > 0 check keeps entries created by record but not yet stamped,
        // whose time is still 0.
        perIp.entrySet().removeIf(entry -> entry.getValue().lastAttemptMillis() > 0
                && entry.getValue().lastAttemptMillis() < cutoff);
    }

    public void reset() {
        perIp.clear();
        total.reset();
        allowed.reset();
        blocked.reset();
        rateLimited.reset();
    }
}
