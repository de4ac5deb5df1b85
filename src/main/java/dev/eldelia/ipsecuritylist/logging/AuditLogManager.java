/*
 * Reports each connection attempt to the console and, when enabled, appends it as one JSON line to
 * a file under the plugin data folder. Console lines are logged on the calling thread. File writes
 * go to a single daemon worker with a bounded queue of 4096 tasks, and new writes are silently
 * dropped when that queue is full. configure swaps the settings and debug flag, and record reads
 * the settings once per attempt. shutdown lets queued writes finish for up to three seconds.
 */
package dev.eldelia.ipsecuritylist.logging;

import dev.eldelia.ipsecuritylist.config.LoggingSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public final class AuditLogManager {

    private final JavaPlugin plugin;
    /**
     * A single worker thread with a FIFO queue keeps file appends in submission order.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Until configure is called, only blocked attempts are printed and nothing goes to file.
     */
    private volatile LoggingSettings settings = new LoggingSettings(true, false, false, "attempts.log");
    private volatile boolean debug;

    public AuditLogManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.executor = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(4096),
            runnable -> {
                Thread thread = new Thread(runnable, "IPSecurityList-AuditLog");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.DiscardPolicy()
        );
    }

    public void configure(LoggingSettings nextSettings, boolean debug) {
        this.settings = nextSettings;
        this.debug = debug;
    }

    public void record(ConnectionAttempt attempt) {
        // The volatile field is read once, so the console checks and the file path all come from
        // the same settings even if configure runs meanwhile.
        LoggingSettings current = settings;
        if (attempt.allowed() && current.consoleAllowed()) {
            plugin.getLogger().info("[ALLOW] " + formatHuman(attempt));
        }
        if (!attempt.allowed() && current.consoleBlocked()) {
            plugin.getLogger().info("[BLOCK] " + formatHuman(attempt));
        }
        if (current.fileEnabled()) {
            // The JSON line is built on the caller's thread, and only the disk write is deferred.
            // The path is captured now, so a later configure does not redirect this line.
            executor.execute(() -> writeFile(current.filePath(), toJson(attempt)));
        }
    }

    public void debug(String message) {
        if (debug) {
            plugin.getLogger().info("[debug] " + message);
        }
    }

    public void shutdown() {
        executor.shutdown();
        try {
            // Writes still queued after three seconds are abandoned by shutdownNow.
            if (!executor.awaitTermination(Duration.ofSeconds(3).toMillis(), TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    private void writeFile(String configuredPath, String line) {
        try {
            // The configured path is resolved against the absolute data folder and normalized, so
            // ".." segments collapse before the containment check. For example, "../x.log"
            // resolves outside the folder and is rejected.
            Path base = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
            Path path = base.resolve(configuredPath).normalize();
            if (!path.startsWith(base)) {
                plugin.getLogger().warning("Audit log path must stay inside the plugin data folder: " + configuredPath);
                return;
            }

            // Creates any missing folders, for example the logs directory for "logs/attempts.log".
            Files.createDirectories(path.getParent());
            // CREATE plus APPEND adds to an existing file or starts a new one. Each line opens and
            // closes the file.
            Files.writeString(
                path,
                line + System.lineSeparator(),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
        } catch (IOException exception) {
            // An I/O failure loses only this line, and the worker thread keeps running.
            plugin.getLogger().warning("Could not write audit log: " + exception.getMessage());
        }
    }

    private static String formatHuman(ConnectionAttempt attempt) {
        return "player=" + attempt.playerName()
            + " uuid=" + attempt.uuid()
            + " ip=" + attempt.ip()
            + " decision=" + attempt.decisionType()
            + " matched=" + attempt.matchedEntry()
            + " cooldown=" + attempt.cooldownSeconds();
    }

    /**
     * Builds the JSON by hand. The decision enum name is quoted without escaping, and allowed and
     * cooldownSeconds are bare literals. uuid goes through String.valueOf, so a null uuid is
     * written as the text null.
     */
    private static String toJson(ConnectionAttempt attempt) {
        return "{"
            + "\"timestamp\":\"" + escape(attempt.timestamp().toString()) + "\","
            + "\"player\":\"" + escape(attempt.playerName()) + "\","
            + "\"uuid\":\"" + escape(String.valueOf(attempt.uuid())) + "\","
            + "\"ip\":\"" + escape(attempt.ip()) + "\","
            + "\"decision\":\"" + attempt.decisionType().name() + "\","
            + "\"allowed\":" + attempt.allowed() + ","
            + "\"matched\":\"" + escape(attempt.matchedEntry()) + "\","
            + "\"cooldownSeconds\":" + attempt.cooldownSeconds()
            + "}";
    }

    /**
     * Backslashes are doubled first, so the backslashes added for quotes and line breaks are not
     * doubled again; for example, a"b becomes a\"b. Other control characters, such as tab, pass
     * through unchanged, and null becomes an empty string.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r");
    }
}
