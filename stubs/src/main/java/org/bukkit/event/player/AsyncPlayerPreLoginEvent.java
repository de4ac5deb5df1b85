// Stand-in for the Bukkit server API (not the real server): only what the plug-in calls.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

/**
 * Fired before a player joins; a handler may refuse the login with a result and a kick message.
 */
public final class AsyncPlayerPreLoginEvent {
    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result loginResult = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return loginResult;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, String message) {
        this.loginResult = result;
        this.kickMessage = message;
    }

    /**
     * Bukkit also has KICK_FULL, KICK_BANNED and KICK_WHITELIST.
     */
    public enum Result {
        ALLOWED,
        KICK_OTHER
    }
}
