// Stand-in for the Bukkit server API (not the real server): only what the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /**
     * Runs the task off the calling thread after delayTicks, then every periodTicks, at 20 ticks a
     * second.
     */
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks);
}
