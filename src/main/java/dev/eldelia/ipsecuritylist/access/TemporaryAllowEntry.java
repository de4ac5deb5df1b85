/*
 * Time-limited allow entry holding the trimmed text, parsed range, expiry instant, creator and
 * comment; it matches only while unexpired.
 */
package dev.eldelia.ipsecuritylist.access;

import dev.eldelia.ipsecuritylist.net.CidrRange;

import java.net.InetAddress;
import java.time.Instant;

public record TemporaryAllowEntry(
        String rawValue,
        CidrRange range,
        Instant expiresAt,
        String createdBy,
        String comment
) {
    public static TemporaryAllowEntry parse(String rawValue, Instant expiresAt, String createdBy, String comment) {
        return new TemporaryAllowEntry(rawValue.trim(), CidrRange.parse(rawValue), expiresAt, createdBy, comment);
    }

    public boolean matches(InetAddress address, Instant now) {
        return !isExpired(now) && range.contains(address);
    }

    /**
     * Already expired at the exact expiry instant: with expiresAt equal to now, isAfter is false,
     * so the entry no longer matches.
     */
    public boolean isExpired(Instant now) {
        return !expiresAt.isAfter(now);
    }

    public String canonical() {
        return range.canonical();
    }
}
