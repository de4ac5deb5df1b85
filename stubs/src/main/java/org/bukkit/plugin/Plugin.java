// Stand-in for the Bukkit server API (not the real server): only what the plug-in calls.
package org.bukkit.plugin;

/**
 * What the host hands back to a plug-in's own calls, such as registering listeners.
 */
public interface Plugin {
}
