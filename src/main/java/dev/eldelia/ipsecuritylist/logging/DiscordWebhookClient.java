/*
 * Posts a Discord webhook embed for refused connection attempts, at most once per configured
 * minimum interval. Attempts inside that interval are dropped, not queued. The throttle is one
 * shared timestamp advanced by compare-and-set, so when callers race only one of them sends.
 * Requests go out asynchronously over a shared HttpClient with a five-second connect timeout.
 * Failures and non-2xx replies are logged only in debug mode, and the webhook stays disabled until
 * configure is called.
 */
package dev.eldelia.ipsecuritylist.logging;

import dev.eldelia.ipsecuritylist.config.WebhookSettings;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.plugin.java.JavaPlugin;

public final class DiscordWebhookClient {

    private final JavaPlugin plugin;
    private final HttpClient httpClient;
    /**
     * Epoch millis before which no send is allowed. It starts at zero, so the first qualifying
     * attempt can send.
     */
    private final AtomicLong nextAllowedSendMillis = new AtomicLong();
    private volatile WebhookSettings settings = new WebhookSettings(false, null, "IPSecurityList", Duration.ofSeconds(10), Duration.ofSeconds(5));
    private volatile boolean debug;

    public DiscordWebhookClient(JavaPlugin plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    }

    public void configure(WebhookSettings nextSettings, boolean debug) {
        this.settings = nextSettings;
        this.debug = debug;
    }

    public void sendBlocked(ConnectionAttempt attempt) {
        WebhookSettings current = settings;
        // Nothing is sent when the webhook is disabled, when it has no URI, or when the attempt
        // was allowed.
        if (!current.enabled() || current.webhookUri() == null || attempt.allowed()) {
            return;
        }

        long now = System.currentTimeMillis();
        long allowedAt = nextAllowedSendMillis.get();
        if (now < allowedAt) {
            if (debug) {
                plugin.getLogger().info("[debug] Discord webhook throttled for blocked attempt from " + attempt.ip());
            }
            return;
        }
        // If another thread moved the timestamp since it was read, this call loses the race and
        // drops its message. With a 10-second interval, a send at t=1000 sets the next slot to
        // 11000, so an attempt at t=5000 is throttled.
        if (!nextAllowedSendMillis.compareAndSet(allowedAt, now + current.minimumInterval().toMillis())) {
            return;
        }

        String payload = payload(current, attempt);
        HttpRequest request = HttpRequest.newBuilder(current.webhookUri())
            .timeout(current.timeout())
            .header("Content-Type", "application/json; charset=utf-8")
            .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
            .build();

        // Returns at once, and the callback runs when the request completes. The throttle slot is
        // spent even if the request fails.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
            .whenComplete((response, error) -> {
                if (error != null) {
                    if (debug) {
                        plugin.getLogger().warning("Discord webhook failed: " + error.getMessage());
                    }
                    return;
                }
                if (debug && (response.statusCode() < 200 || response.statusCode() >= 300)) {
                    plugin.getLogger().warning("Discord webhook returned HTTP " + response.statusCode());
                }
            });
    }

    /**
     * Builds the embed JSON with a fixed title and color. A blank matched entry is shown as "-" so
     * that field always has text.
     */
    private static String payload(WebhookSettings settings, ConnectionAttempt attempt) {
        return "{"
            + "\"username\":\"" + escape(settings.username()) + "\","
            + "\"embeds\":[{"
            + "\"title\":\"Blocked Minecraft login\","
            + "\"color\":15158332,"
            + "\"timestamp\":\"" + escape(attempt.timestamp().toString()) + "\","
            + "\"fields\":["
            + field("Player", attempt.playerName(), true) + ","
            + field("UUID", String.valueOf(attempt.uuid()), true) + ","
            + field("IP", attempt.ip(), true) + ","
            + field("Reason", attempt.decisionType().name(), true) + ","
            + field("Matched", attempt.matchedEntry().isBlank() ? "-" : attempt.matchedEntry(), true) + ","
            + field("Cooldown", String.valueOf(attempt.cooldownSeconds()), true)
            + "]}]}";
    }

    /**
     * Builds one embed field object, and inline true lets Discord place fields side by side.
     */
    private static String field(String name, String value, boolean inline) {
        return "{\"name\":\"" + escape(name) + "\",\"value\":\"" + escape(value) + "\",\"inline\":" + inline + "}";
    }

    /**
     * Uses the same escaping as the audit log: backslashes first, then quotes, LF and CR, with
     * null mapped to an empty string.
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
