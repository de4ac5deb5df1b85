/*
 * Replaces the server-list message of the day with a per-address text from the access manager,
 * translating its color codes.
 */
package dev.eldelia.ipsecuritylist.listener;

import dev.eldelia.ipsecuritylist.access.AccessManager;
import dev.eldelia.ipsecuritylist.util.Text;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

public final class MotdListener implements Listener {

    private final AccessManager accessManager;

    public MotdListener(AccessManager accessManager) {
        this.accessManager = accessManager;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerListPing(ServerListPingEvent event) {
        String motd = accessManager.motdFor(event.getAddress());
        // A blank result leaves whatever MOTD the server or lower-priority listeners already set.
        if (!motd.isBlank()) {
            event.setMotd(Text.colorize(motd));
        }
    }
}
