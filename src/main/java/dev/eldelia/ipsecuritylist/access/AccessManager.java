/*
 * Decides whether a connecting address and UUID may join, against one immutable AccessSnapshot
 * held in an atomic reference and swapped by applySnapshot. evaluate reads that snapshot once,
 * optionally serves a cached decision keyed by snapshot version, address and UUID, and otherwise
 * runs a fixed first-match-wins chain of checks. motdFor follows the same order for server-list
 * pings, which carry no UUID, to choose a message. The cache is cleared on every snapshot swap and
 * pruned by cleanupCache, which the plugin calls periodically.
 */
package dev.eldelia.ipsecuritylist.access;

import dev.eldelia.ipsecuritylist.config.CacheSettings;
import dev.eldelia.ipsecuritylist.config.MessageSettings;
import dev.eldelia.ipsecuritylist.config.PluginSettings;
import dev.eldelia.ipsecuritylist.config.UuidWhitelistMode;
import dev.eldelia.ipsecuritylist.net.IpAddressUtil;

import java.net.InetAddress;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class AccessManager {
    private final AtomicReference<AccessSnapshot> snapshot = new AtomicReference<>(AccessSnapshot.empty());
    /**
     * Keys carry the snapshot version, so a decision stored from an older snapshot can never be
     * returned even if it is inserted after a clear.
     */
    private final ConcurrentHashMap<CacheKey, CachedDecision> cache = new ConcurrentHashMap<>();

    public void applySnapshot(AccessSnapshot nextSnapshot) {
        snapshot.set(nextSnapshot);
        cache.clear();
    }

    public AccessSnapshot snapshot() {
        return snapshot.get();
    }

    public AccessDecision evaluate(InetAddress address, UUID uuid) {
        // Read once so every check below sees the same snapshot even if applySnapshot runs
        // concurrently.
        AccessSnapshot current = snapshot.get();
        CacheSettings cacheSettings = current.settings().cache();
        if (!cacheSettings.enabled()) {
            return evaluateUncached(current, address, uuid, Instant.now());
        }

        long now = System.currentTimeMillis();
        CacheKey key = new CacheKey(current.version(), IpAddressUtil.normalize(address), uuid);
        CachedDecision cached = cache.get(key);
        if (cached != null && cached.expiresAtMillis() > now) {
            return cached.decision();
        }

        AccessDecision decision = evaluateUncached(current, address, uuid, Instant.now());
        // Temporary allowances are returned uncached, so a cached allow cannot outlive the entry's
        // own expiry.
        if (decision.type() == AccessDecisionType.TEMPORARY_ALLOWED) {
            return decision;
        }

        // When full, expired entries go first; if the cache is still at maxSize it is emptied
        // whole. Example: maxSize 10000 with every entry still fresh clears all 10000 before
        // inserting.
        if (cache.size() >= cacheSettings.maxSize()) {
            cleanupCache(now);
            if (cache.size() >= cacheSettings.maxSize()) {
                cache.clear();
            }
        }

        cache.put(key, new CachedDecision(decision, now + cacheSettings.ttl().toMillis()));
        return decision;
    }

    /**
     * Mirrors evaluate's order without UUID checks: with the MOTD off it returns an empty string,
     * a panic admin IP gets the allowed text even under an unhealthy config, and temporary and
     * permanent matches both give the allowed text.
     */
    public String motdFor(InetAddress address) {
        AccessSnapshot current = snapshot.get();
        PluginSettings settings = current.settings();
        if (!settings.motd().enabled()) {
            return "";
        }
        if (!settings.enabled()) {
            return settings.motd().allowed();
        }
        if (settings.proxy().blockTrustedProxyAddressAsClient()
                && findConfigured(current.trustedProxies(), address) != null) {
            return settings.motd().denied();
        }
        if (!current.configHealthy()) {
            return findConfigured(current.panicAdminIps(), address) != null
                    ? settings.motd().allowed()
                    : settings.motd().configError();
        }
        if (settings.panicMode()) {
            return findConfigured(current.panicAdminIps(), address) != null
                    ? settings.motd().allowed()
                    : settings.motd().panic();
        }
        Instant now = Instant.now();
        if (findTemporary(current, address, now) != null || findConfigured(current.allowlist(), address) != null) {
            return settings.motd().allowed();
        }
        return settings.motd().denied();
    }

    public void cleanupCache() {
        cleanupCache(System.currentTimeMillis());
    }

    /**
     * Checks run in this order and the first that applies wins: plugin disabled, trusted proxy,
     * unhealthy config, panic mode, UUID bypass, temporary entry, permanent entry, then deny.
     * Example: in panic mode with UUID_BYPASSES_IP, a listed UUID from a non-admin IP is denied,
     * since the panic check comes before the bypass.
     */
    private AccessDecision evaluateUncached(AccessSnapshot current, InetAddress address, UUID uuid, Instant now) {
        PluginSettings settings = current.settings();
        MessageSettings messages = settings.messages();
        if (!settings.enabled()) {
            return AccessDecision.allowed(AccessDecisionType.DISABLED_ALLOWED, "plugin-disabled");
        }

        ConfiguredIpEntry trustedProxy = findConfigured(current.trustedProxies(), address);
        if (settings.proxy().blockTrustedProxyAddressAsClient() && trustedProxy != null) {
            return AccessDecision.denied(AccessDecisionType.DENIED_PROXY, messages.proxyAddress(), trustedProxy.canonical());
        }

        // With an unhealthy config only panic admin IPs pass, and unlike panic mode no UUID check
        // applies.
        if (!current.configHealthy()) {
            ConfiguredIpEntry admin = findConfigured(current.panicAdminIps(), address);
            if (admin != null) {
                return AccessDecision.allowed(AccessDecisionType.PANIC_ADMIN_ALLOWED, admin.canonical());
            }
            return AccessDecision.denied(AccessDecisionType.DENIED_CONFIG_ERROR, messages.configError(), "");
        }

        if (settings.panicMode()) {
            ConfiguredIpEntry admin = findConfigured(current.panicAdminIps(), address);
            if (admin == null) {
                return AccessDecision.denied(AccessDecisionType.DENIED_PANIC, messages.panic(), "");
            }
            if (requiresUuid(settings) && !uuidListed(current, uuid)) {
                return AccessDecision.denied(AccessDecisionType.DENIED_UUID, messages.uuidDenied(), admin.canonical());
            }
            return AccessDecision.allowed(AccessDecisionType.PANIC_ADMIN_ALLOWED, admin.canonical());
        }

        // Under REQUIRE_LISTED the UUID is instead an extra condition on each IP match below.
        if (settings.uuidWhitelistMode() == UuidWhitelistMode.UUID_BYPASSES_IP && uuidListed(current, uuid)) {
            return AccessDecision.allowed(AccessDecisionType.UUID_BYPASS_ALLOWED, "uuid-whitelist");
        }

        TemporaryAllowEntry temporary = findTemporary(current, address, now);
        if (temporary != null) {
            if (requiresUuid(settings) && !uuidListed(current, uuid)) {
                return AccessDecision.denied(AccessDecisionType.DENIED_UUID, messages.uuidDenied(), temporary.canonical());
            }
            return AccessDecision.allowed(AccessDecisionType.TEMPORARY_ALLOWED, temporary.canonical());
        }

        ConfiguredIpEntry permanent = findConfigured(current.allowlist(), address);
        if (permanent != null) {
            if (requiresUuid(settings) && !uuidListed(current, uuid)) {
                return AccessDecision.denied(AccessDecisionType.DENIED_UUID, messages.uuidDenied(), permanent.canonical());
            }
            return AccessDecision.allowed(AccessDecisionType.ALLOWED, permanent.canonical());
        }

        return AccessDecision.denied(AccessDecisionType.DENIED_NOT_LISTED, messages.notAllowed(), "");
    }

    private static boolean requiresUuid(PluginSettings settings) {
        return settings.uuidWhitelistMode() == UuidWhitelistMode.REQUIRE_LISTED;
    }

    private static boolean uuidListed(AccessSnapshot snapshot, UUID uuid) {
        // A null UUID is never listed.
        return uuid != null && snapshot.uuidWhitelist().contains(uuid);
    }

    /**
     * Returns the first match in list order, so an address covered by several ranges reports the
     * earliest entry.
     */
    private static ConfiguredIpEntry findConfigured(Iterable<ConfiguredIpEntry> entries, InetAddress address) {
        for (ConfiguredIpEntry entry : entries) {
            if (entry.matches(address)) {
                return entry;
            }
        }
        return null;
    }

    private static TemporaryAllowEntry findTemporary(AccessSnapshot snapshot, InetAddress address, Instant now) {
        for (TemporaryAllowEntry entry : snapshot.temporaryAllows()) {
            // Expired entries stay in the list until maintenance removes them and are skipped
            // here.
            if (entry.matches(address, now)) {
                return entry;
            }
        }
        return null;
    }

    private void cleanupCache(long now) {
        // Uses <= so an entry expiring exactly now is removed, matching the strict > check in
        // evaluate.
        cache.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() <= now);
    }

    private record CacheKey(long version, String ip, UUID uuid) {
    }

    private record CachedDecision(AccessDecision decision, long expiresAtMillis) {
    }
}
