// Stand-in for the Bukkit server API (not the real server): only what the plug-in calls.
package org.bukkit.event;

/**
 * Handlers run in this order, so a later priority sees what an earlier one decided.
 */
public enum EventPriority {
    NORMAL,
    HIGHEST
}
