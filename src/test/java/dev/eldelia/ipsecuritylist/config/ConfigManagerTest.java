/*
 * Tests the loading and editing of config.yml on a started plug-in. reload returns a
 * ConfigLoadResult whose error and warning strings are compared exactly. Its settings fall back to
 * defaults key by key, and its snapshot keeps only what parsed. The edit methods on the plug-in
 * and ConfigManager are checked against the saved file, matching entries by canonical form and
 * leaving unparsable entries in place.
 */
package dev.eldelia.ipsecuritylist.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.eldelia.ipsecuritylist.TestServer;
import dev.eldelia.ipsecuritylist.access.ConfiguredIpEntry;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {
    @TempDir
    Path folder;

    @Test
    void badValuesAreReportedFallBackToDefaultsAndFailClosed() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            // Each key breaks one rule; the whole list is compared below, so the wording and order
            // of the messages are fixed by this test.
            ConfigLoadResult result = test.reload(
                    "enabled", "yes",
                    "maintenance.interval-seconds", 4,
                    "uuid-whitelist.mode", "sometimes",
                    "rate-limit.max-attempts", "many",
                    "discord.enabled", true,
                    "discord.webhook-url", "http://localhost/hook",
                    "allowlist", List.of("10.0.0.0/8", "10.0.0.0/33"),
                    "temporary-allow.entries", List.of(
                            Map.of("expires-at", "2999-01-01T00:00:00Z"),
                            Map.of("address", "192.0.2.2", "expires-at", "tomorrow"),
                            Map.of("address", "192.0.2.3", "expires-at", "2000-01-01T00:00:00Z")),
                    "uuid-whitelist.uuids", List.of("nope"));

            assertEquals(List.of(
                    "enabled must be a boolean.",
                    "maintenance.interval-seconds must be between 5 and 86400.",
                    "uuid-whitelist.mode 'sometimes' is invalid. Expected one of [DISABLED, REQUIRE_LISTED, UUID_BYPASSES_IP].",
                    "rate-limit.max-attempts must be an integer.",
                    "discord.webhook-url must use https.",
                    "allowlist[1]: CIDR prefix out of range for 10.0.0.0/33. Expected 0-32.",
                    "temporary-allow.entries[0].address is required.",
                    "temporary-allow.entries[1].expires-at is not an ISO-8601 instant.",
                    "uuid-whitelist.uuids[0] is not a valid UUID."), result.errors());
            // Each bad value falls back to its default: enabled true, interval 60, eight attempts,
            // and no webhook URI.
            assertTrue(result.settings().enabled());
            assertEquals(60, result.settings().maintenanceIntervalSeconds());
            assertEquals(8, result.settings().rateLimit().maxAttempts());
            assertNull(result.settings().webhook().webhookUri());
            // Only the valid allowlist entry is kept; the /33 is dropped.
            assertEquals(List.of("10.0.0.0/8"), result.snapshot().allowlist().stream().map(ConfiguredIpEntry::canonical).toList());
            // All three temporary entries are dropped, though the one already expired in 2000 is
            // not reported as an error.
            assertTrue(result.snapshot().temporaryAllows().isEmpty());
            // With fail-closed on, any error makes the snapshot unhealthy.
            assertFalse(result.snapshot().configHealthy());

            // The bad values are still in the file, yet with fail-closed off the snapshot counts
            // as healthy.
            assertTrue(test.reload("fail-closed-on-config-error", false).snapshot().configHealthy());
        }
    }

    @Test
    void warningsNameRiskySetupsWithoutFailingClosed() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            // The mode is read although it is lower case with spaces around it.
            ConfigLoadResult result = test.reload(
                    "uuid-whitelist.mode", " require_listed ",
                    "proxy.trusted-proxies", List.of("10.9.9.9"),
                    "proxy.block-trusted-proxy-address-as-client", false);

            assertEquals(UuidWhitelistMode.REQUIRE_LISTED, result.settings().uuidWhitelistMode());
            assertEquals(List.of(
                    "allowlist is empty; all non-temporary connections will be denied.",
                    "uuid-whitelist.mode is REQUIRE_LISTED but uuid-whitelist.uuids is empty.",
                    "trusted proxies are configured but proxy.block-trusted-proxy-address-as-client is disabled."),
                    result.warnings());
            // These warnings leave the snapshot healthy.
            assertTrue(result.snapshot().configHealthy());
            // With panic mode on, only two of the three warnings remain.
            assertEquals(2, test.reload("panic-mode.enabled", true).warnings().size());
        }
    }

    @Test
    void mutationsMatchEntriesByCanonicalFormAndKeepWhatTheyCannotParse() throws Exception {
        try (TestServer test = TestServer.start(folder, "allowlist", List.of("10.0.0.0/8", "junk"))) {
            assertEquals("Entry already exists: 10.0.0.0/8", test.plugin.addAllowEntry("10.1.2.3/8").message());
            // Removal also matches by canonical form; junk, which cannot be parsed, stays in the
            // file.
            assertTrue(test.plugin.removeAllowEntry("10.0.0.1/8").changed());
            assertEquals(List.of("junk"), test.config().getStringList("allowlist"));
            // A second removal finds nothing and reports no change.
            assertFalse(test.plugin.removeAllowEntry("10.0.0.0/8").changed());

            // The second add for the same address replaces the entry instead of adding one; a null
            // comment is saved as an empty string.
            test.plugin.addTemporaryEntry("192.0.2.8", Duration.ofHours(1), "admin", null);
            test.plugin.addTemporaryEntry("192.0.2.8", Duration.ofHours(2), "admin", null);
            List<Map<?, ?>> entries = test.config().getMapList("temporary-allow.entries");
            assertEquals(1, entries.size());
            assertEquals("", entries.get(0).get("comment"));
            // The stored expiry lies past now plus 90 minutes, so the two-hour add is the one
            // kept.
            assertTrue(Instant.parse((String) entries.get(0).get("expires-at")).isAfter(Instant.now().plus(Duration.ofMinutes(90))));
            assertFalse(test.plugin.removeTemporaryEntry("192.0.2.9").changed());

            UUID uuid = UUID.randomUUID();
            // The UUID is stored in upper case, yet add sees it as present and remove finds it.
            test.reload("uuid-whitelist.uuids", List.of(uuid.toString().toUpperCase()));
            assertFalse(test.plugin.addUuid(uuid).changed());
            assertTrue(test.plugin.removeUuid(uuid).changed());
        }
    }

    @Test
    void expiredTemporaryEntriesAreRemovedAndUnreadableOnesKept() throws Exception {
        try (TestServer test = TestServer.start(folder, "temporary-allow.entries", List.of(
                Map.of("address", "192.0.2.1", "expires-at", "2000-01-01T00:00:00Z"),
                Map.of("address", "192.0.2.2", "expires-at", "soon")))) {
            // A fresh ConfigManager on the same plug-in can run the sweep with a chosen instant.
            ConfigManager manager = new ConfigManager(test.plugin);
            MutationResult result = manager.removeExpiredTemporaryEntries(Instant.now());

            // Only the entry that expired in 2000 counts; the one whose expiry cannot be read is
            // kept unchanged.
            assertEquals("Expired temporary entries removed: 1", result.message());
            assertEquals(List.of(Map.of("address", "192.0.2.2", "expires-at", "soon")), test.config().getMapList("temporary-allow.entries"));
            // A second sweep removes nothing and reports no change.
            assertFalse(manager.removeExpiredTemporaryEntries(Instant.now()).changed());
        }
    }
}
