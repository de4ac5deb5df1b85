/*
 * Immutable view of one loaded configuration: settings, health flag, the permanent, temporary,
 * panic-admin and trusted-proxy entries, the UUID whitelist and the load errors. The version
 * orders snapshots so the plugin can drop a result older than the one applied.
 */
package dev.eldelia.ipsecuritylist.access;

import dev.eldelia.ipsecuritylist.config.CacheSettings;
import dev.eldelia.ipsecuritylist.config.LoggingSettings;
import dev.eldelia.ipsecuritylist.config.MessageSettings;
import dev.eldelia.ipsecuritylist.config.MotdSettings;
import dev.eldelia.ipsecuritylist.config.PluginSettings;
import dev.eldelia.ipsecuritylist.config.ProxySettings;
import dev.eldelia.ipsecuritylist.config.RateLimitSettings;
import dev.eldelia.ipsecuritylist.config.StatsSettings;
import dev.eldelia.ipsecuritylist.config.UuidWhitelistMode;
import dev.eldelia.ipsecuritylist.config.WebhookSettings;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public record AccessSnapshot(
        long version,
        PluginSettings settings,
        boolean configHealthy,
        List<ConfiguredIpEntry> allowlist,
        List<TemporaryAllowEntry> temporaryAllows,
        List<ConfiguredIpEntry> panicAdminIps,
        List<ConfiguredIpEntry> trustedProxies,
        Set<UUID> uuidWhitelist,
        List<String> configErrors
) {
    /**
     * List.copyOf and Set.copyOf give unmodifiable collections and throw NullPointerException on a
     * null collection or element; Set.copyOf also drops duplicate UUIDs, so later edits by whoever
     * built the lists do not show through a snapshot read from several threads.
     */
    public AccessSnapshot {
        allowlist = List.copyOf(allowlist);
        temporaryAllows = List.copyOf(temporaryAllows);
        panicAdminIps = List.copyOf(panicAdminIps);
        trustedProxies = List.copyOf(trustedProxies);
        uuidWhitelist = Set.copyOf(uuidWhitelist);
        configErrors = List.copyOf(configErrors);
    }

    /**
     * Placeholder held before the first config load, with every list empty.
     */
    public static AccessSnapshot empty() {
        PluginSettings settings = new PluginSettings(
                false,
                false,
                true,
                60,
                false,
                true,
                UuidWhitelistMode.DISABLED,
                new ProxySettings(true),
                new RateLimitSettings(
                        false,
                        false,
                        8,
                        Duration.ofSeconds(30),
                        Duration.ofSeconds(90),
                        Duration.ofMinutes(10)
                ),
                new CacheSettings(false, Duration.ofSeconds(15), 10_000),
                new LoggingSettings(true, false, false, "attempts.log"),
                new WebhookSettings(false, null, "IPSecurityList", Duration.ofSeconds(10), Duration.ofSeconds(5)),
                new MessageSettings(
                        "Access denied.",
                        "UUID denied.",
                        "Panic mode.",
                        "Configuration error.",
                        "Proxy address denied.",
                        "Rate limited."
                ),
                new MotdSettings(false, "", "", "", ""),
                new StatsSettings(false, 10_000, Duration.ofDays(1))
        );
        // Version 0 and configHealthy false: any real load at version 0 or higher replaces it, and
        // until then an evaluation that passes the enabled and proxy checks is denied with the
        // config-error decision, since no panic admin IPs exist.
        return new AccessSnapshot(
                0L,
                settings,
                false,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                Set.of(),
                List.of()
        );
    }
}
