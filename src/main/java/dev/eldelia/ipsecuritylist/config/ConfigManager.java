/*
 * Loads config.yml into a cached YamlConfiguration and validates it into PluginSettings plus the
 * IP, temporary-allow and UUID lists. It packages the result as a versioned AccessSnapshot inside
 * a ConfigLoadResult. Each admin edit (allowlist, temporary allows, panic and debug switches,
 * UUIDs) follows one pattern under a single lock: take the cached tree, change one key, write the
 * whole file, then re-parse so the caller gets fresh settings along with the outcome. Validation
 * reports bad values as error messages rather than stopping, and the error list decides whether
 * the snapshot is marked healthy. ensureDefaultConfig creates the file from the bundled copy when
 * it is missing, and reload replaces the cache with what is on disk.
 */
package dev.eldelia.ipsecuritylist.config;

import dev.eldelia.ipsecuritylist.access.AccessSnapshot;
import dev.eldelia.ipsecuritylist.access.ConfiguredIpEntry;
import dev.eldelia.ipsecuritylist.access.TemporaryAllowEntry;
import dev.eldelia.ipsecuritylist.net.CidrRange;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {
    private final JavaPlugin plugin;
    private final File configFile;
    /**
     * Every method that touches the cached tree holds this lock, so edits and reloads run one at a
     * time, and the private methods named with Locked expect it to be held already.
     */
    private final Object lock = new Object();
    /**
     * Increments once per parse, including the parse behind an edit that changed nothing, so each
     * returned snapshot carries a higher version than the one before.
     */
    private final AtomicLong version = new AtomicLong();

    /**
     * Cached tree that edits change in place and then save, guarded by lock; it is null until
     * first use or after a failed save. Saving writes this whole tree, so hand edits made to the
     * file since the last load are overwritten by the next edit unless reload runs first.
     */
    private YamlConfiguration configuration;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
    }

    public void ensureDefaultConfig() {
        // A failed mkdirs only logs a warning and does not stop the method.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder: " + plugin.getDataFolder());
        }
        if (!configFile.exists()) {
            // Copies the bundled config.yml only when no file exists; the false flag also keeps
            // any existing file untouched.
            plugin.saveResource("config.yml", false);
        }
    }

    public ConfigLoadResult reload() {
        synchronized (lock) {
            // Always rereads from disk and discards the cached tree, so outside edits to the file
            // take effect here.
            configuration = YamlConfiguration.loadConfiguration(configFile);
            return parseLocked(configuration);
        }
    }

    public MutationResult addAllowEntry(String input) throws IOException {
        // Parsing happens before the lock is taken, so input that fails to parse throws without
        // reading or writing the file. The canonical form is what gets stored, so different
        // spellings of the same range end up as the same text.
        String canonical = CidrRange.parse(input).canonical();
        synchronized (lock) {
            YamlConfiguration config = configLocked();
            // Works on a copy and writes it back with config.set, so the tree only changes once
            // the edit is decided.
            List<String> entries = new ArrayList<>(config.getStringList("allowlist"));
            // Duplicates are found by comparing canonical forms. A duplicate returns changed=false
            // with a fresh parse and leaves the file unwritten.
            if (containsCanonical(entries, canonical)) {
                return new MutationResult(false, "Entry already exists: " + canonical, parseLocked(config));
            }
            entries.add(canonical);
            config.set("allowlist", entries);
            // The file is written before re-parsing, so if the save throws the caller gets the
            // exception and no result.
            saveLocked(config);
            return new MutationResult(true, "Added allowlist entry: " + canonical, parseLocked(config));
        }
    }

    public MutationResult removeAllowEntry(String input) throws IOException {
        String canonical = CidrRange.parse(input).canonical();
        synchronized (lock) {
            YamlConfiguration config = configLocked();
            List<String> entries = new ArrayList<>(config.getStringList("allowlist"));
            // Drops every stored entry whose canonical form matches, so several spellings of the
            // same range all go at once.
            boolean removed = entries.removeIf(value -> canonicalEquals(value, canonical));
            if (!removed) {
                return new MutationResult(false, "Entry not found: " + canonical, parseLocked(config));
            }
            config.set("allowlist", entries);
            saveLocked(config);
            return new MutationResult(true, "Removed allowlist entry: " + canonical, parseLocked(config));
        }
    }

    public MutationResult addTemporaryEntry(String input, Duration duration, String createdBy, String comment) throws IOException {
        String canonical = CidrRange.parse(input).canonical();
        // Expiry counts from the moment of the call, before the lock is taken. For example, a 2
        // hour duration at 12:00 UTC stores 14:00 UTC as an ISO-8601 instant string.
        Instant expiresAt = Instant.now().plus(duration);
        synchronized (lock) {
            YamlConfiguration config = configLocked();
            List<Map<?, ?>> existing = config.getMapList("temporary-allow.entries");
            List<Map<String, Object>> next = new ArrayList<>();
            for (Map<?, ?> map : existing) {
                Object address = map.get("address");
                // An existing entry for the same address is left out here, so adding it again
                // replaces its expiry, creator and comment instead of creating a second entry.
                if (address != null && canonicalEquals(String.valueOf(address), canonical)) {
                    continue;
                }
                // Rebuilds each kept map with string keys so the new list has one uniform element
                // type.
                next.add(stringObjectMap(map));
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("address", canonical);
            entry.put("expires-at", expiresAt.toString());
            entry.put("created-by", createdBy);
            entry.put("comment", comment == null ? "" : comment);
            next.add(entry);
            config.set("temporary-allow.entries", next);
            saveLocked(config);
            // Always reports changed=true, because replacing an existing entry still rewrites it.
            return new MutationResult(true, "Temporary allow added: " + canonical + " until " + expiresAt, parseLocked(config));
        }
    }

    public MutationResult removeTemporaryEntry(String input) throws IOException {
        String canonical = CidrRange.parse(input).canonical();
        synchronized (lock) {
            YamlConfiguration config = configLocked();
            List<Map<?, ?>> existing = config.getMapList("temporary-allow.entries");
            List<Map<String, Object>> next = new ArrayList<>();
            boolean removed = false;
            for (Map<?, ?> map : existing) {
                Object address = map.get("address");
                // Every entry whose address matches in canonical form is removed; entries with no
                // address are kept.
                if (address != null && canonicalEquals(String.valueOf(address), canonical)) {
                    removed = true;
                    continue;
                }
                next.add(stringObjectMap(map));
            }
            if (!removed) {
                return new MutationResult(false, "Temporary entry not found: " + canonical, parseLocked(config));
            }
            config.set("temporary-allow.entries", next);
            saveLocked(config);
            return new MutationResult(true, "Temporary allow removed: " + canonical, parseLocked(config));
        }
    }

    public MutationResult removeExpiredTemporaryEntries(Instant now) throws IOException {
        synchronized (lock) {
            YamlConfiguration config = configLocked();
            List<Map<?, ?>> existing = config.getMapList("temporary-allow.entries");
            List<Map<String, Object>> next = new ArrayList<>();
            int removed = 0;
            for (Map<?, ?> map : existing) {
                Object expiresAt = map.get("expires-at");
                if (expiresAt != null) {
                    try {
                        // An entry expires when its time is at or before now, so an expires-at
                        // equal to now counts as expired. Entries with no expires-at, or one that
                        // does not parse, are kept and left for readTemporaryEntries to report.
                        if (!Instant.parse(String.valueOf(expiresAt)).isAfter(now)) {
                            removed++;
                            continue;
                        }
                    } catch (DateTimeParseException ignored) {
                    }
                }
                next.add(stringObjectMap(map));
            }
            // Nothing is written when no entry has expired, so repeated calls do not rewrite an
            // unchanged file.
            if (removed == 0) {
                return new MutationResult(false, "No expired temporary entries.", parseLocked(config));
            }
            config.set("temporary-allow.entries", next);
            saveLocked(config);
            return new MutationResult(true, "Expired temporary entries removed: " + removed, parseLocked(config));
        }
    }

    public MutationResult setPanicMode(boolean enabled) throws IOException {
        synchronized (lock) {
            YamlConfiguration config = configLocked();
            // Writes the file and reports changed=true even when the value was already the same.
            config.set("panic-mode.enabled", enabled);
            saveLocked(config);
            return new MutationResult(true, "Panic mode set to " + enabled, parseLocked(config));
        }
    }

    public MutationResult setDebugEnabled(boolean enabled) throws IOException {
        synchronized (lock) {
            YamlConfiguration config = configLocked();
            // Like setPanicMode, this saves and reports a change even when the flag does not move.
            config.set("debug.enabled", enabled);
            saveLocked(config);
            return new MutationResult(true, "Debug mode set to " + enabled, parseLocked(config));
        }
    }

    public MutationResult addUuid(UUID uuid) throws IOException {
        synchronized (lock) {
            YamlConfiguration config = configLocked();
            List<String> uuids = new ArrayList<>(config.getStringList("uuid-whitelist.uuids"));
            String value = uuid.toString();
            // Matching ignores case, so a stored upper-case UUID counts as a duplicate of the
            // lower-case text that UUID.toString produces.
            if (uuids.stream().anyMatch(existing -> existing.equalsIgnoreCase(value))) {
                return new MutationResult(false, "UUID already exists: " + value, parseLocked(config));
            }
            uuids.add(value);
            config.set("uuid-whitelist.uuids", uuids);
            saveLocked(config);
            return new MutationResult(true, "UUID added: " + value, parseLocked(config));
        }
    }

    public MutationResult removeUuid(UUID uuid) throws IOException {
        synchronized (lock) {
            YamlConfiguration config = configLocked();
            List<String> uuids = new ArrayList<>(config.getStringList("uuid-whitelist.uuids"));
            // Removes every stored string equal to the UUID's text, ignoring case.
            boolean removed = uuids.removeIf(existing -> existing.equalsIgnoreCase(uuid.toString()));
            if (!removed) {
                return new MutationResult(false, "UUID not found: " + uuid, parseLocked(config));
            }
            config.set("uuid-whitelist.uuids", uuids);
            saveLocked(config);
            return new MutationResult(true, "UUID removed: " + uuid, parseLocked(config));
        }
    }

    /**
     * Builds the settings and every list from one tree and collects all problems into errors, so
     * the caller sees them together. Each list keeps only the entries that parsed, so one bad line
     * drops that entry rather than the whole list.
     */
    private ConfigLoadResult parseLocked(YamlConfiguration config) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        PluginSettings settings = readSettings(config, errors);
        List<ConfiguredIpEntry> allowlist = readIpEntries(config, "allowlist", errors);
        List<ConfiguredIpEntry> panicAdminIps = readIpEntries(config, "panic-mode.admin-ips", errors);
        List<ConfiguredIpEntry> trustedProxies = readIpEntries(config, "proxy.trusted-proxies", errors);
        List<TemporaryAllowEntry> temporaryAllows = readTemporaryEntries(config, errors);
        Set<UUID> uuidWhitelist = readUuids(config, errors);

        // Warnings never affect health; only errors do.
        if (allowlist.isEmpty() && !settings.panicMode()) {
            warnings.add("allowlist is empty; all non-temporary connections will be denied.");
        }
        if (settings.uuidWhitelistMode() == UuidWhitelistMode.REQUIRE_LISTED && uuidWhitelist.isEmpty()) {
            warnings.add("uuid-whitelist.mode is REQUIRE_LISTED but uuid-whitelist.uuids is empty.");
        }
        if (!trustedProxies.isEmpty() && !settings.proxy().blockTrustedProxyAddressAsClient()) {
            warnings.add("trusted proxies are configured but proxy.block-trusted-proxy-address-as-client is disabled.");
        }

        // With fail-closed on, any single error marks the snapshot unhealthy. For example, one
        // malformed UUID gives healthy=false when fail-closed-on-config-error is true, but
        // healthy=true when it is false, with the remaining valid entries still in the snapshot.
        boolean healthy = errors.isEmpty() || !settings.failClosedOnConfigError();
        AccessSnapshot snapshot = new AccessSnapshot(
                version.incrementAndGet(),
                settings,
                healthy,
                allowlist,
                temporaryAllows,
                panicAdminIps,
                trustedProxies,
                uuidWhitelist,
                errors
        );
        // The errors and warnings are copied into unmodifiable lists for the result.
        return new ConfigLoadResult(settings, snapshot, List.copyOf(errors), List.copyOf(warnings));
    }

    /**
     * Each value is read with a default, and numbers also with a range; a bad value adds an error
     * and the default is used in its place.
     */
    private PluginSettings readSettings(YamlConfiguration config, List<String> errors) {
        boolean enabled = bool(config, "enabled", true, errors);
        boolean debug = bool(config, "debug.enabled", false, errors);
        boolean failClosed = bool(config, "fail-closed-on-config-error", true, errors);
        int maintenanceInterval = boundedInt(config, "maintenance.interval-seconds", 60, 5, 86_400, errors);
        boolean panicMode = bool(config, "panic-mode.enabled", false, errors);
        boolean warnIfOfflineMode = bool(config, "uuid-whitelist.warn-if-offline-mode", true, errors);
        // Starts at DISABLED, so if the mode fails to parse the whitelist stays off while the
        // error is recorded.
        UuidWhitelistMode uuidMode = UuidWhitelistMode.DISABLED;
        try {
            uuidMode = UuidWhitelistMode.parse(config.getString("uuid-whitelist.mode", "DISABLED"));
        } catch (IllegalArgumentException exception) {
            errors.add(exception.getMessage());
        }

        ProxySettings proxy = new ProxySettings(bool(config, "proxy.block-trusted-proxy-address-as-client", true, errors));
        RateLimitSettings rateLimit = new RateLimitSettings(
                bool(config, "rate-limit.enabled", true, errors),
                bool(config, "rate-limit.count-allowed-attempts", false, errors),
                boundedInt(config, "rate-limit.max-attempts", 8, 1, 100_000, errors),
                Duration.ofSeconds(boundedInt(config, "rate-limit.window-seconds", 30, 1, 86_400, errors)),
                Duration.ofSeconds(boundedInt(config, "rate-limit.cooldown-seconds", 90, 1, 86_400, errors)),
                Duration.ofSeconds(boundedInt(config, "rate-limit.cleanup-after-seconds", 600, 60, 604_800, errors))
        );
        CacheSettings cache = new CacheSettings(
                bool(config, "cache.enabled", true, errors),
                Duration.ofSeconds(boundedInt(config, "cache.ttl-seconds", 15, 1, 3_600, errors)),
                boundedInt(config, "cache.max-size", 10_000, 1, 1_000_000, errors)
        );
        LoggingSettings logging = new LoggingSettings(
                bool(config, "logging.console.blocked", true, errors),
                bool(config, "logging.console.allowed", false, errors),
                bool(config, "logging.file.enabled", true, errors),
                string(config, "logging.file.path", "attempts.log")
        );
        WebhookSettings webhook = readWebhook(config, errors);
        MessageSettings messages = new MessageSettings(
                string(config, "messages.not-allowed", "&cAccess denied."),
                string(config, "messages.uuid-denied", "&cUUID denied."),
                string(config, "messages.panic", "&4Panic mode."),
                string(config, "messages.config-error", "&cConfiguration error."),
                string(config, "messages.proxy-address", "&cProxy address denied."),
                string(config, "messages.rate-limited", "&cRate limited.")
        );
        MotdSettings motd = new MotdSettings(
                bool(config, "motd.enabled", true, errors),
                string(config, "motd.allowed", "&aPrivate server"),
                string(config, "motd.denied", "&cPrivate server"),
                string(config, "motd.panic", "&4Private server"),
                string(config, "motd.config-error", "&cPrivate server")
        );
        StatsSettings stats = new StatsSettings(
                bool(config, "stats.enabled", true, errors),
                boundedInt(config, "stats.max-tracked-ips", 10_000, 1, 1_000_000, errors),
                Duration.ofSeconds(boundedInt(config, "stats.retain-seconds", 86_400, 60, 31_536_000, errors))
        );

        return new PluginSettings(
                enabled,
                debug,
                failClosed,
                maintenanceInterval,
                panicMode,
                warnIfOfflineMode,
                uuidMode,
                proxy,
                rateLimit,
                cache,
                logging,
                webhook,
                messages,
                motd,
                stats
        );
    }

    private WebhookSettings readWebhook(YamlConfiguration config, List<String> errors) {
        boolean enabled = bool(config, "discord.enabled", false, errors);
        String rawUrl = string(config, "discord.webhook-url", "").trim();
        URI uri = null;
        if (enabled) {
            if (rawUrl.isEmpty()) {
                errors.add("discord.webhook-url is required when discord.enabled is true.");
            } else {
                try {
                    uri = new URI(rawUrl);
                    // A URI with no scheme gets an empty scheme here and so fails the https check.
                    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
                    if (!scheme.equals("https")) {
                        errors.add("discord.webhook-url must use https.");
                        uri = null;
                    }
                } catch (URISyntaxException exception) {
                    errors.add("discord.webhook-url is invalid: " + exception.getMessage());
                }
            }
        }
        return new WebhookSettings(
                enabled,
                uri,
                string(config, "discord.username", "IPSecurityList"),
                Duration.ofSeconds(boundedInt(config, "discord.minimum-interval-seconds", 10, 0, 86_400, errors)),
                Duration.ofSeconds(boundedInt(config, "discord.timeout-seconds", 5, 1, 60, errors))
        );
    }

    /**
     * The index in each error points at the list position that failed, for example allowlist[2]:
     * followed by the parser's message.
     */
    private List<ConfiguredIpEntry> readIpEntries(YamlConfiguration config, String path, List<String> errors) {
        List<ConfiguredIpEntry> entries = new ArrayList<>();
        List<String> values = config.getStringList(path);
        for (int index = 0; index < values.size(); index++) {
            String value = values.get(index);
            try {
                entries.add(ConfiguredIpEntry.parse(value));
            } catch (IllegalArgumentException exception) {
                errors.add(path + "[" + index + "]: " + exception.getMessage());
            }
        }
        return entries;
    }

    private List<TemporaryAllowEntry> readTemporaryEntries(YamlConfiguration config, List<String> errors) {
        List<TemporaryAllowEntry> entries = new ArrayList<>();
        List<Map<?, ?>> maps = config.getMapList("temporary-allow.entries");
        // Taken once, so every entry in this pass is judged against the same instant.
        Instant now = Instant.now();
        for (int index = 0; index < maps.size(); index++) {
            Map<?, ?> map = maps.get(index);
            Object addressValue = map.get("address");
            Object expiresAtValue = map.get("expires-at");
            if (addressValue == null || String.valueOf(addressValue).isBlank()) {
                errors.add("temporary-allow.entries[" + index + "].address is required.");
                continue;
            }
            if (expiresAtValue == null || String.valueOf(expiresAtValue).isBlank()) {
                errors.add("temporary-allow.entries[" + index + "].expires-at is required.");
                continue;
            }
            try {
                Instant expiresAt = Instant.parse(String.valueOf(expiresAtValue));
                // Expired entries are skipped without an error and stay in the file until
                // removeExpiredTemporaryEntries rewrites it.
                if (!expiresAt.isAfter(now)) {
                    continue;
                }
                // created-by falls back to config, and comment to empty text, only when the key is
                // absent.
                entries.add(TemporaryAllowEntry.parse(
                        String.valueOf(addressValue),
                        expiresAt,
                        String.valueOf(map.containsKey("created-by") ? map.get("created-by") : "config"),
                        String.valueOf(map.containsKey("comment") ? map.get("comment") : "")
                ));
            } catch (DateTimeParseException exception) {
                errors.add("temporary-allow.entries[" + index + "].expires-at is not an ISO-8601 instant.");
            } catch (IllegalArgumentException exception) {
                errors.add("temporary-allow.entries[" + index + "]: " + exception.getMessage());
            }
        }
        return entries;
    }

    private Set<UUID> readUuids(YamlConfiguration config, List<String> errors) {
        // The LinkedHashSet drops repeated UUIDs while keeping file order, and each value is
        // trimmed before parsing.
        Set<UUID> uuids = new LinkedHashSet<>();
        List<String> values = config.getStringList("uuid-whitelist.uuids");
        for (int index = 0; index < values.size(); index++) {
            try {
                uuids.add(UUID.fromString(values.get(index).trim()));
            } catch (IllegalArgumentException exception) {
                errors.add("uuid-whitelist.uuids[" + index + "] is not a valid UUID.");
            }
        }
        return uuids;
    }

    /**
     * Loads from disk when no tree is cached, for example before the first reload or right after a
     * failed save.
     */
    private YamlConfiguration configLocked() {
        if (configuration == null) {
            configuration = YamlConfiguration.loadConfiguration(configFile);
        }
        return configuration;
    }

    /**
     * A failed save drops the cached YAML, so the unsaved change is not kept in memory and the
     * next mutation starts again from the file on disk.
     */
    private void saveLocked(YamlConfiguration config) throws IOException {
        try {
            config.save(configFile);
        } catch (IOException exception) {
            configuration = null;
            throw exception;
        }
    }

    private static boolean containsCanonical(List<String> values, String canonical) {
        return values.stream().anyMatch(value -> canonicalEquals(value, canonical));
    }

    /**
     * A stored value that fails to parse returns false, so it never matches and is neither treated
     * as a duplicate nor removed by a canonical lookup.
     */
    private static boolean canonicalEquals(String configured, String canonical) {
        try {
            return CidrRange.parse(configured).canonical().equals(canonical);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Copies the source map's entries in their iteration order, with each key converted through
     * String.valueOf.
     */
    private static Map<String, Object> stringObjectMap(Map<?, ?> source) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            copy.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return copy;
    }

    /**
     * A present value of another type, such as enabled: 1, adds an error and returns the default;
     * an absent key quietly uses the default.
     */
    private static boolean bool(YamlConfiguration config, String path, boolean defaultValue, List<String> errors) {
        if (config.contains(path) && !config.isBoolean(path)) {
            errors.add(path + " must be a boolean.");
            return defaultValue;
        }
        return config.getBoolean(path, defaultValue);
    }

    /**
     * Type and range are checked separately. For example, rate-limit.max-attempts: 0 fails the 1
     * to 100000 range, records an error and yields the default 8; values outside the range are
     * replaced by the default, not clamped.
     */
    private static int boundedInt(YamlConfiguration config, String path, int defaultValue, int min, int max, List<String> errors) {
        if (config.contains(path) && !config.isInt(path)) {
            errors.add(path + " must be an integer.");
            return defaultValue;
        }
        int value = config.getInt(path, defaultValue);
        if (value < min || value > max) {
            errors.add(path + " must be between " + min + " and " + max + ".");
            return defaultValue;
        }
        return value;
    }

    /**
     * An absent key yields the default, and strings never record an error.
     */
    private static String string(YamlConfiguration config, String path, String defaultValue) {
        String value = config.getString(path);
        return value == null ? defaultValue : value;
    }
}
