/*
 * Complete parsed settings: top-level switches, the maintenance interval, panic and UUID modes,
 * and one nested record per config section. Every number has already passed its range check, and
 * any value that failed was replaced by its default.
 */
package dev.eldelia.ipsecuritylist.config;

public record PluginSettings(
        boolean enabled,
        boolean debug,
        boolean failClosedOnConfigError,
        int maintenanceIntervalSeconds,
        boolean panicMode,
        boolean warnIfOfflineMode,
        UuidWhitelistMode uuidWhitelistMode,
        ProxySettings proxy,
        RateLimitSettings rateLimit,
        CacheSettings cache,
        LoggingSettings logging,
        WebhookSettings webhook,
        MessageSettings messages,
        MotdSettings motd,
        StatsSettings stats
) {
}
