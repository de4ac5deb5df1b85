/*
 * Gates each async pre-login. It asks the access manager for a decision, registers the attempt
 * with the rate limiter, and swaps in a rate-limited decision when the limiter trips. Every
 * evaluated attempt then goes to stats and the audit log. Refused attempts are also sent to the
 * Discord webhook and kicked with a colored message built from placeholders. It runs at HIGHEST
 * priority, so lower-priority listeners have already had their say.
 */
package dev.eldelia.ipsecuritylist.listener;

import dev.eldelia.ipsecuritylist.IpSecurityListPlugin;
import dev.eldelia.ipsecuritylist.access.AccessDecision;
import dev.eldelia.ipsecuritylist.logging.ConnectionAttempt;
import dev.eldelia.ipsecuritylist.net.IpAddressUtil;
import dev.eldelia.ipsecuritylist.rate.RateLimitDecision;
import dev.eldelia.ipsecuritylist.util.Text;

import java.net.InetAddress;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public final class PreLoginListener implements Listener {

    private final IpSecurityListPlugin plugin;

    public PreLoginListener(IpSecurityListPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        // A refusal from an earlier listener wins, and such attempts are not evaluated,
        // rate-counted or logged here.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }

        InetAddress address = event.getAddress();
        UUID uuid = event.getUniqueId();
        String ip = IpAddressUtil.normalize(address);

        AccessDecision decision = plugin.getAccessManager().evaluate(address, uuid);
        // The access outcome is passed to the limiter. A limited result below replaces the
        // decision even when access had allowed it.
        RateLimitDecision rateLimit = plugin.getRateLimitManager().register(address, decision.allowed());

        if (rateLimit.limited()) {
            decision = AccessDecision.rateLimited(
                plugin.getAccessManager().snapshot().settings().messages().rateLimited(),
                rateLimit.cooldownSeconds()
            );
        }

        ConnectionAttempt attempt = new ConnectionAttempt(
            Instant.now(),
            event.getName(),
            uuid,
            ip,
            decision.type(),
            decision.allowed(),
            decision.matchedEntry(),
            decision.cooldownSeconds()
        );

        // Stats and the audit log both see the final decision, after any rate-limit override.
        plugin.getStatsManager().record(address, decision);
        plugin.getAuditLogManager().record(attempt);

        if (!decision.allowed()) {
            plugin.getDiscordWebhookClient().sendBlocked(attempt);
            event.disallow(
                AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                renderKickMessage(decision, event.getName(), uuid, ip)
            );
        }
    }

    /**
     * Fills the player, uuid, ip, reason, matched and cooldown placeholders in the decision's
     * message, then colorizes it. A null uuid becomes an empty string, and reason is the decision
     * type's enum name.
     */
    private static String renderKickMessage(AccessDecision decision, String player, UUID uuid, String ip) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", player);
        placeholders.put("uuid", uuid == null ? "" : uuid.toString());
        placeholders.put("ip", ip);
        placeholders.put("reason", decision.type().name());
        placeholders.put("matched", decision.matchedEntry());
        placeholders.put("cooldown", String.valueOf(decision.cooldownSeconds()));
        return Text.colorize(Text.placeholders(decision.message(), placeholders));
    }
}
