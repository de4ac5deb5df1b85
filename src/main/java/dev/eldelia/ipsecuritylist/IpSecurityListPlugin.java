/*
 * Bootstraps the IP access control: on enable it builds the access, rate-limit, stats, audit-log
 * and webhook managers, loads the config, registers the pre-login and server-list listeners and
 * the ipsecurity command, and starts a repeating async maintenance task. Every config change,
 * whether a reload or a command mutation, goes through ConfigManager and comes back as a
 * ConfigLoadResult. applyConfigResult pushes that result into all managers, and its interval may
 * reschedule maintenance. The maintenance task expires temporary entries and prunes caches off the
 * main thread, which is why applying results is synchronized and version-checked.
 */
package dev.eldelia.ipsecuritylist;

import dev.eldelia.ipsecuritylist.access.AccessManager;
import dev.eldelia.ipsecuritylist.command.IpSecurityCommand;
import dev.eldelia.ipsecuritylist.config.ConfigLoadResult;
import dev.eldelia.ipsecuritylist.config.ConfigManager;
import dev.eldelia.ipsecuritylist.config.MutationResult;
import dev.eldelia.ipsecuritylist.config.UuidWhitelistMode;
import dev.eldelia.ipsecuritylist.listener.MotdListener;
import dev.eldelia.ipsecuritylist.listener.PreLoginListener;
import dev.eldelia.ipsecuritylist.logging.AuditLogManager;
import dev.eldelia.ipsecuritylist.logging.DiscordWebhookClient;
import dev.eldelia.ipsecuritylist.rate.RateLimitManager;
import dev.eldelia.ipsecuritylist.stats.StatsManager;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class IpSecurityListPlugin extends JavaPlugin {
    private ConfigManager configManager;
    private AccessManager accessManager;
    private RateLimitManager rateLimitManager;
    private StatsManager statsManager;
    private AuditLogManager auditLogManager;
    private DiscordWebhookClient discordWebhookClient;

    private BukkitTask maintenanceTask;
    /**
     * Interval the current task was scheduled with; -1 until the first schedule.
     */
    private int activeMaintenanceIntervalSeconds = -1;

    @Override
    public void onEnable() {
        accessManager = new AccessManager();
        rateLimitManager = new RateLimitManager();
        statsManager = new StatsManager();
        auditLogManager = new AuditLogManager(this);
        discordWebhookClient = new DiscordWebhookClient(this);
        configManager = new ConfigManager(this);
        // Runs before the first reload below, which reads the configuration through the same
        // manager.
        configManager.ensureDefaultConfig();

        // Applies the snapshot to every manager before the listeners exist, and already schedules
        // the maintenance task.
        ConfigLoadResult initialLoad = reloadSecurityConfig();

        getServer().getPluginManager().registerEvents(new PreLoginListener(this), this);
        getServer().getPluginManager().registerEvents(new MotdListener(accessManager), this);

        PluginCommand command = getCommand("ipsecurity");
        if (command != null) {
            IpSecurityCommand executor = new IpSecurityCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        } else {
            getLogger().severe("Command ipsecurity is missing from plugin.yml.");
        }

        // reloadSecurityConfig already scheduled the task with this same interval, so this call
        // returns at the early-exit check.
        restartMaintenanceTask(initialLoad.settings().maintenanceIntervalSeconds());
    }

    @Override
    public void onDisable() {
        // Null checks cover a disable that happens before onEnable assigned these fields.
        if (maintenanceTask != null) {
            maintenanceTask.cancel();
            maintenanceTask = null;
        }
        if (auditLogManager != null) {
            auditLogManager.shutdown();
        }
    }

    /**
     * Re-reads the config, applies it with error and warning logging, and reschedules maintenance
     * only if the interval changed; the result is returned so the caller can report it.
     */
    public ConfigLoadResult reloadSecurityConfig() {
        ConfigLoadResult result = configManager.reload();
        applyConfigResult(result, true);
        restartMaintenanceTask(result.settings().maintenanceIntervalSeconds());
        return result;
    }

    /**
     * Each mutation lets ConfigManager change and reload the config, then applies the returned
     * state; an IOException propagates before anything is applied.
     */
    public MutationResult addAllowEntry(String input) throws IOException {
        return applyMutation(configManager.addAllowEntry(input));
    }

    public MutationResult removeAllowEntry(String input) throws IOException {
        return applyMutation(configManager.removeAllowEntry(input));
    }

    public MutationResult addTemporaryEntry(String input, Duration duration, String createdBy, String comment)
            throws IOException {
        return applyMutation(configManager.addTemporaryEntry(input, duration, createdBy, comment));
    }

    public MutationResult removeTemporaryEntry(String input) throws IOException {
        return applyMutation(configManager.removeTemporaryEntry(input));
    }

    public MutationResult setPanicMode(boolean enabled) throws IOException {
        return applyMutation(configManager.setPanicMode(enabled));
    }

    public MutationResult setDebugEnabled(boolean enabled) throws IOException {
        return applyMutation(configManager.setDebugEnabled(enabled));
    }

    public MutationResult addUuid(UUID uuid) throws IOException {
        return applyMutation(configManager.addUuid(uuid));
    }

    public MutationResult removeUuid(UUID uuid) throws IOException {
        return applyMutation(configManager.removeUuid(uuid));
    }

    public AccessManager getAccessManager() {
        return accessManager;
    }

    public RateLimitManager getRateLimitManager() {
        return rateLimitManager;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public AuditLogManager getAuditLogManager() {
        return auditLogManager;
    }

    public DiscordWebhookClient getDiscordWebhookClient() {
        return discordWebhookClient;
    }

    /**
     * Applies the load result even when the mutation changed nothing, since applyConfigResult
     * re-applies an equal version.
     */
    private MutationResult applyMutation(MutationResult mutationResult) {
        applyConfigResult(mutationResult.loadResult(), true);
        restartMaintenanceTask(mutationResult.loadResult().settings().maintenanceIntervalSeconds());
        return mutationResult;
    }

    /**
     * Synchronized, and a result older than the applied snapshot is skipped, because the async
     * maintenance run can finish after a newer mutation or reload and would otherwise revert it.
     */
    private synchronized void applyConfigResult(ConfigLoadResult result, boolean announce) {
        // Only strictly older results are skipped. Example: maintenance builds version 5 while a
        // command applies version 6 first; 5 < 6, so the late result is dropped.
        if (result.snapshot().version() < accessManager.snapshot().version()) {
            return;
        }
        // Swapping the snapshot also clears AccessManager's decision cache.
        accessManager.applySnapshot(result.snapshot());
        rateLimitManager.configure(result.settings().rateLimit());
        statsManager.configure(result.settings().stats());
        auditLogManager.configure(result.settings().logging(), result.settings().debug());
        discordWebhookClient.configure(result.settings().webhook(), result.settings().debug());

        // Maintenance passes false so a routine expiry does not repeat error and warning logs
        // every run.
        if (!announce) {
            return;
        }
        if (result.hasErrors()) {
            getLogger().severe("Configuration contains " + result.errors().size() + " error(s). "
                    + (result.settings().failClosedOnConfigError()
                            ? "Fail-closed mode is active."
                            : "Continuing with valid entries."));
            // At most ten errors and ten warnings are logged per apply.
            result.errors().stream().limit(10).forEach(error -> getLogger().severe(" - " + error));
        }
        if (result.hasWarnings()) {
            result.warnings().stream().limit(10).forEach(warning -> getLogger().warning(warning));
        }
        if (result.settings().warnIfOfflineMode()
                && result.settings().uuidWhitelistMode() != UuidWhitelistMode.DISABLED
                && !getServer().getOnlineMode()) {
            getLogger().warning("UUID whitelist is enabled while online-mode=false. Offline UUIDs can be spoofed.");
        }
    }

    private void restartMaintenanceTask(int intervalSeconds) {
        // Also restarts when the task is null, so the first call schedules even if the interval
        // equals the stored value.
        if (intervalSeconds == activeMaintenanceIntervalSeconds && maintenanceTask != null) {
            return;
        }
        if (maintenanceTask != null) {
            maintenanceTask.cancel();
        }
        activeMaintenanceIntervalSeconds = intervalSeconds;
        // 20 ticks per second with a floor of one second: 60 seconds gives 1200 ticks, while 0 or
        // a negative value gives 20. Multiplying by 20L keeps the product in long.
        long ticks = Math.max(20L, intervalSeconds * 20L);
        // Runs off the main thread, first after one full interval and then at that period.
        maintenanceTask = getServer().getScheduler().runTaskTimerAsynchronously(this, this::runMaintenance, ticks, ticks);
    }

    private void runMaintenance() {
        try {
            // The IOException is only logged, and the cleanups below still run.
            MutationResult expired = configManager.removeExpiredTemporaryEntries(Instant.now());
            if (expired.changed()) {
                // Not announced, so config errors are logged only on reload or mutation; the
                // expiry summary goes to the audit debug log.
                applyConfigResult(expired.loadResult(), false);
                auditLogManager.debug(expired.message());
            }
        } catch (IOException exception) {
            getLogger().warning("Could not remove expired temporary entries: " + exception.getMessage());
        }
        rateLimitManager.cleanup();
        statsManager.cleanup();
        accessManager.cleanupCache();
    }
}
