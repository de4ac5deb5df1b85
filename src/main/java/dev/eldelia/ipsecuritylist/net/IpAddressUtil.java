/*
 * Wraps Guava's InetAddresses so literals are parsed without any DNS lookup and addresses render
 * in one normalized text form, which the rate limiter and statistics use as map keys.
 */
package dev.eldelia.ipsecuritylist.net;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;

public final class IpAddressUtil {
    private IpAddressUtil() {
    }

    public static InetAddress parseLiteral(String input) {
        if (input == null || input.isBlank()) {
            throw new IllegalArgumentException("IP address is empty.");
        }
        try {
            return InetAddresses.forString(input.trim());
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid IP literal: " + input, exception);
        }
    }

    public static String normalize(InetAddress address) {
        return InetAddresses.toAddrString(address);
    }
}
