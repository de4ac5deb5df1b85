/*
 * Parses an IP literal with an optional /prefix into a network range whose bits past the prefix
 * are zeroed, then tests addresses against it. parse checks the text, masks the parsed bytes and
 * hands them to the private constructor, which builds the canonical text once. contains masks each
 * candidate with the same prefix and compares byte arrays, so an IPv4 range never matches an IPv6
 * address and vice versa.
 */
package dev.eldelia.ipsecuritylist.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public final class CidrRange {
    /**
     * Already masked to prefixLength; 4 bytes for IPv4, 16 for IPv6.
     */
    private final byte[] networkBytes;
    private final int prefixLength;
    /**
     * 32 or 128; a prefix equal to it marks a single host and drops the /prefix from canonical.
     */
    private final int maxPrefixLength;
    private final String canonical;

    private CidrRange(byte[] networkBytes, int prefixLength, int maxPrefixLength) {
        this.networkBytes = networkBytes;
        this.prefixLength = prefixLength;
        this.maxPrefixLength = maxPrefixLength;
        this.canonical = buildCanonical(networkBytes, prefixLength, maxPrefixLength);
    }

    public static CidrRange parse(String input) {
        if (input == null || input.isBlank()) {
            throw new IllegalArgumentException("CIDR/IP entry is empty.");
        }
        String value = input.trim();
        String[] parts = value.split("/", -1);
        if (parts.length > 2 || parts[0].isBlank()) {
            throw new IllegalArgumentException("Invalid CIDR entry: " + input);
        }

        InetAddress address = IpAddressUtil.parseLiteral(parts[0]);
        int maxPrefix = address instanceof Inet4Address ? 32 : 128;
        int prefix = maxPrefix;
        if (parts.length == 2) {
            try {
                prefix = Integer.parseInt(parts[1]);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Invalid CIDR prefix in entry: " + input, exception);
            }
        }
        if (prefix < 0 || prefix > maxPrefix) {
            throw new IllegalArgumentException("CIDR prefix out of range for " + input + ". Expected 0-" + maxPrefix + ".");
        }

        return new CidrRange(mask(address.getAddress(), prefix), prefix, maxPrefix);
    }

    public boolean contains(InetAddress address) {
        byte[] candidate = address.getAddress();
        if (candidate.length != networkBytes.length) {
            return false;
        }
        return Arrays.equals(networkBytes, mask(candidate, prefixLength));
    }

    public String canonical() {
        return canonical;
    }

    public int prefixLength() {
        return prefixLength;
    }

    public boolean hostAddress() {
        return prefixLength == maxPrefixLength;
    }

    private static byte[] mask(byte[] bytes, int prefixLength) {
        byte[] masked = bytes.clone();
        // For prefix 20, fullBytes is 2 and remainder 4, so byte 2 keeps its top four bits (0xF0
        // once the shifted mask is cut to a byte) and bytes 3 onward are cleared; a full-length
        // prefix skips the branch and returns an unchanged copy.
        int fullBytes = prefixLength / 8;
        int remainder = prefixLength % 8;
        if (fullBytes < masked.length) {
            if (remainder == 0) {
                masked[fullBytes] = 0;
            } else {
                int mask = 0xFF << (8 - remainder);
                masked[fullBytes] &= mask;
                fullBytes++;
            }
            for (int index = fullBytes; index < masked.length; index++) {
                masked[index] = 0;
            }
        }
        return masked;
    }

    private static String buildCanonical(byte[] networkBytes, int prefixLength, int maxPrefixLength) {
        try {
            String address = IpAddressUtil.normalize(InetAddress.getByAddress(networkBytes));
            return prefixLength == maxPrefixLength ? address : address + "/" + prefixLength;
        } catch (UnknownHostException exception) {
            throw new IllegalStateException("Unable to render normalized network address.", exception);
        }
    }
}
