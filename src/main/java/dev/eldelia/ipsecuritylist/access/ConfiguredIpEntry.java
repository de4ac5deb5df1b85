/*
 * A permanent list entry: the trimmed text as written plus its parsed range, which does all
 * matching and provides the canonical form reported as the matched entry.
 */
package dev.eldelia.ipsecuritylist.access;

import dev.eldelia.ipsecuritylist.net.CidrRange;

import java.net.InetAddress;

public record ConfiguredIpEntry(String rawValue, CidrRange range) {
    public static ConfiguredIpEntry parse(String rawValue) {
        return new ConfiguredIpEntry(rawValue.trim(), CidrRange.parse(rawValue));
    }

    public boolean matches(InetAddress address) {
        return range.contains(address);
    }

    public String canonical() {
        return range.canonical();
    }
}
