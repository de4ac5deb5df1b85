// Stand-in for the Bukkit server API (not the real server): only what the plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /**
     * Registers each method of the listener that carries @EventHandler.
     */
    void registerEvents(Listener listener, Plugin plugin);
}
