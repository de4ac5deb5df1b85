// Stand-in for the Bukkit server API (not the real server): only what the plug-in calls.
package org.bukkit.command;

/**
 * A command as the host knows it; handed to executors and completers.
 */
public abstract class Command {
}
