/*
 * Tests AccessManager's rule order, its decision cache and its MOTD choice on a started plug-in.
 * Each check reads the decision type of evaluate for an address and an optional UUID. Between
 * checks the config is changed with reload, and the same AccessManager reference then gives new
 * results. This lets one test walk the rule order by switching one mode or flag at a time.
 */
package dev.eldelia.ipsecuritylist.access;

import static dev.eldelia.ipsecuritylist.access.AccessDecisionType.ALLOWED;
import static dev.eldelia.ipsecuritylist.access.AccessDecisionType.DENIED_CONFIG_ERROR;
import static dev.eldelia.ipsecuritylist.access.AccessDecisionType.DENIED_NOT_LISTED;
import static dev.eldelia.ipsecuritylist.access.AccessDecisionType.DENIED_PANIC;
import static dev.eldelia.ipsecuritylist.access.AccessDecisionType.DENIED_PROXY;
import static dev.eldelia.ipsecuritylist.access.AccessDecisionType.DENIED_UUID;
import static dev.eldelia.ipsecuritylist.access.AccessDecisionType.DISABLED_ALLOWED;
import static dev.eldelia.ipsecuritylist.access.AccessDecisionType.PANIC_ADMIN_ALLOWED;
import static dev.eldelia.ipsecuritylist.access.AccessDecisionType.TEMPORARY_ALLOWED;
import static dev.eldelia.ipsecuritylist.access.AccessDecisionType.UUID_BYPASS_ALLOWED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.eldelia.ipsecuritylist.TestServer;

import java.net.InetAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccessManagerTest {
    /**
     * LISTED is put in uuid-whitelist.uuids; OTHER never is.
     */
    private static final UUID LISTED = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");
    private static final UUID OTHER = UUID.fromString("853c80ef-3c37-49fd-aa49-938b674adae6");

    @TempDir
    Path folder;

    @Test
    void earlierRulesOverrideLaterOnes() throws Exception {
        // Caching is off so each evaluate reflects the latest reload; the admin and proxy
        // addresses sit inside the allowlist range to show that their own rules decide.
        try (TestServer test = TestServer.start(folder,
                "allowlist", List.of("10.0.0.0/8"),
                "panic-mode.admin-ips", List.of("10.0.0.5"),
                "proxy.trusted-proxies", List.of("10.0.0.9"),
                "uuid-whitelist.uuids", List.of(LISTED.toString()),
                "cache.enabled", false)) {
            test.plugin.addTemporaryEntry("192.0.2.8", Duration.ofHours(1), "admin", "");
            AccessManager access = test.plugin.getAccessManager();
            assertEquals(DENIED_PROXY, type(access, "10.0.0.9", null));
            assertEquals(TEMPORARY_ALLOWED, type(access, "192.0.2.8", null));
            assertEquals(ALLOWED, type(access, "10.1.2.3", null));

            test.reload("uuid-whitelist.mode", "UUID_BYPASSES_IP");
            // In bypass mode a listed UUID is admitted from an unlisted address, while an unlisted
            // UUID falls back to the address check.
            assertEquals(UUID_BYPASS_ALLOWED, type(access, "198.51.100.1", LISTED));
            assertEquals(DENIED_NOT_LISTED, type(access, "198.51.100.1", OTHER));

            test.reload("uuid-whitelist.mode", "REQUIRE_LISTED");
            // REQUIRE_LISTED refuses an allowlisted address without a listed UUID, and refuses a
            // temporary allow that comes with no UUID.
            assertEquals(DENIED_UUID, type(access, "10.1.2.3", OTHER));
            assertEquals(DENIED_UUID, type(access, "192.0.2.8", null));
            assertEquals(ALLOWED, type(access, "10.1.2.3", LISTED));

            test.reload("panic-mode.enabled", true);
            // Panic mode refuses even a fully listed login; a panic admin is admitted only with a
            // listed UUID here.
            assertEquals(DENIED_PANIC, type(access, "10.1.2.3", LISTED));
            assertEquals(DENIED_UUID, type(access, "10.0.0.5", OTHER));
            assertEquals(PANIC_ADMIN_ALLOWED, type(access, "10.0.0.5", LISTED));

            test.reload("allowlist", List.of("junk"));
            // With the config unhealthy the proxy rule still comes first, and the panic admin is
            // admitted even with OTHER, which was refused while the config was healthy.
            assertEquals(DENIED_PROXY, type(access, "10.0.0.9", null));
            assertEquals(DENIED_CONFIG_ERROR, type(access, "10.1.2.3", LISTED));
            assertEquals(PANIC_ADMIN_ALLOWED, type(access, "10.0.0.5", OTHER));

            test.reload("enabled", false);
            // With enabled set to false even the proxy address is admitted.
            assertEquals(DISABLED_ALLOWED, type(access, "10.0.0.9", null));
        }
    }

    @Test
    void decisionsAreCachedPerSnapshotButTemporaryAllowsNever() throws Exception {
        try (TestServer test = TestServer.start(folder, "allowlist", List.of("2001:db8::/32"))) {
            AccessManager access = test.plugin.getAccessManager();
            AccessDecision first = access.evaluate(InetAddress.getByName("2001:db8::1"), null);
            // Two spellings of one IPv6 address return the same cached object, so the cache key is
            // the parsed address, not the text.
            assertSame(first, access.evaluate(InetAddress.getByName("2001:0db8:0:0::1"), null));

            // Removing the entry replaces the snapshot, so the cached ALLOWED is not reused.
            test.plugin.removeAllowEntry("2001:db8::/32");
            assertEquals(DENIED_NOT_LISTED, type(access, "2001:db8::1", null));

            test.plugin.addTemporaryEntry("192.0.2.8", Duration.ofHours(1), "admin", "");
            // Temporary allows skip the cache: each call builds a new decision.
            assertNotSame(access.evaluate(InetAddress.getByName("192.0.2.8"), null), access.evaluate(InetAddress.getByName("192.0.2.8"), null));

            test.reload("cache.enabled", false);
            assertNotSame(access.evaluate(InetAddress.getByName("10.1.2.3"), null), access.evaluate(InetAddress.getByName("10.1.2.3"), null));
        }
    }

    @Test
    void motdFollowsTheLoginOrderWithoutIdentity() throws Exception {
        // junk makes the config unhealthy from the start, next to a valid range.
        try (TestServer test = TestServer.start(folder,
                "allowlist", List.of("junk", "10.0.0.0/8"),
                "panic-mode.admin-ips", List.of("10.0.0.5"),
                "proxy.trusted-proxies", List.of("10.0.0.9"))) {
            AccessManager access = test.plugin.getAccessManager();
            // motdFor returns the configured text with '&' codes intact. With the bundled texts,
            // proxy and config-error addresses get the same '&c' text and the panic admin the '&a'
            // one, since a ping has no UUID.
            assertEquals("&cPrivate server", access.motdFor(InetAddress.getByName("10.0.0.9")));
            assertEquals("&cPrivate server", access.motdFor(InetAddress.getByName("10.1.2.3")));
            assertEquals("&aPrivate server", access.motdFor(InetAddress.getByName("10.0.0.5")));

            test.reload("motd.config-error", "broken", "motd.enabled", false);
            // With motd disabled the server's own MOTD is shown.
            assertEquals("A Minecraft Server", test.ping("10.1.2.3"));
            test.reload("motd.enabled", true);
            // The config-error MOTD has its own key, which applies once motd is enabled again.
            assertEquals("broken", access.motdFor(InetAddress.getByName("10.1.2.3")));
        }
    }

    private static AccessDecisionType type(AccessManager access, String ip, UUID uuid) throws Exception {
        return access.evaluate(InetAddress.getByName(ip), uuid).type();
    }
}
