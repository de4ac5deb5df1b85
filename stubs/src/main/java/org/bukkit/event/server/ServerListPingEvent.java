// Stand-in for the Bukkit server API (not the real server): only what the plug-in calls.
package org.bukkit.event.server;

import java.net.InetAddress;

/**
 * Fired when a client asks for the server list entry; handlers may change the MOTD it shows.
 */
public final class ServerListPingEvent {
    private final InetAddress address;
    private String motd;

    public ServerListPingEvent(InetAddress address, String motd) {
        this.address = address;
        this.motd = motd;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }
}
