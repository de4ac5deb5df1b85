/*
 * Unit tests of CidrRange: parsing with trimming, the canonical text after host bits are masked,
 * membership limited to the range's own address family, and the exact messages for malformed
 * input.
 */
package dev.eldelia.ipsecuritylist.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class CidrRangeTest {
    @Test
    void canonicalFormMasksHostBitsAndDropsFullPrefix() {
        assertEquals("10.1.0.0/20", CidrRange.parse(" 10.1.15.3/20 ").canonical());
        // A full-length prefix is printed as a bare address.
        assertEquals("10.1.2.3", CidrRange.parse("10.1.2.3/32").canonical());
        assertEquals("2001:db8::/48", CidrRange.parse("2001:0DB8:0:0:1::/48").canonical());
        // A /0 masks every bit.
        assertEquals("0.0.0.0/0", CidrRange.parse("192.0.2.1/0").canonical());
    }

    @Test
    void containsMatchesInsideTheRangeAndOnlyItsFamily() throws Exception {
        CidrRange range = CidrRange.parse("10.1.0.0/20");
        assertTrue(range.contains(InetAddress.getByName("10.1.15.255")));
        assertFalse(range.contains(InetAddress.getByName("10.1.16.0")));
        assertTrue(CidrRange.parse("0.0.0.0/0").contains(InetAddress.getByName("203.0.113.9")));
        // An IPv6 /0 does not match an IPv4 address.
        assertFalse(CidrRange.parse("::/0").contains(InetAddress.getByName("203.0.113.9")));
        // A /127 covers 2001:db8:: and 2001:db8::1.
        assertTrue(CidrRange.parse("2001:db8::/127").contains(InetAddress.getByName("2001:db8::1")));
    }

    @Test
    void malformedEntriesAreRejectedWithTheirReason() {
        // Blank input is trimmed to empty and refused with its own message.
        assertEquals("CIDR/IP entry is empty.", assertThrows(IllegalArgumentException.class, () -> CidrRange.parse(" ")).getMessage());
        assertEquals("Invalid CIDR entry: 10.0.0.0/8/8", assertThrows(IllegalArgumentException.class, () -> CidrRange.parse("10.0.0.0/8/8")).getMessage());
        assertEquals("Invalid CIDR prefix in entry: 10.0.0.0/x", assertThrows(IllegalArgumentException.class, () -> CidrRange.parse("10.0.0.0/x")).getMessage());
        assertEquals("CIDR prefix out of range for ::/129. Expected 0-128.", assertThrows(IllegalArgumentException.class, () -> CidrRange.parse("::/129")).getMessage());
        assertEquals("Invalid IP literal: localhost", assertThrows(IllegalArgumentException.class, () -> CidrRange.parse("localhost")).getMessage());
    }
}
