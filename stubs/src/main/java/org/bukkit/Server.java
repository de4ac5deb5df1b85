// Stand-in for the Bukkit server API (not the real server): only what the plug-in calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    boolean getOnlineMode();
}
