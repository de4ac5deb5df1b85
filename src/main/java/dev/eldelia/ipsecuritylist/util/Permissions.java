/*
 * Holds the permission node strings for each command action, all under the ipsecurity.command
 * prefix, with the uuid and stats actions nested one level deeper. The class has only constants
 * and a private constructor, so it serves purely as a shared lookup of these names.
 */
package dev.eldelia.ipsecuritylist.util;

public final class Permissions {
	public static final String HELP = "ipsecurity.command.help";
	public static final String RELOAD = "ipsecurity.command.reload";
	public static final String ADD = "ipsecurity.command.add";
	public static final String REMOVE = "ipsecurity.command.remove";
	public static final String LIST = "ipsecurity.command.list";
	public static final String TEMP_ADD = "ipsecurity.command.tempadd";
	public static final String TEMP_REMOVE = "ipsecurity.command.tempremove";
	public static final String TEMP_LIST = "ipsecurity.command.templist";
	public static final String PANIC = "ipsecurity.command.panic";
	public static final String UUID_ADD = "ipsecurity.command.uuid.add";
	public static final String UUID_REMOVE = "ipsecurity.command.uuid.remove";
	public static final String UUID_LIST = "ipsecurity.command.uuid.list";
	public static final String STATS = "ipsecurity.command.stats";
	/**
	 * Sits beneath the stats node, so it is a separate node from the one that grants viewing
	 * stats.
	 */
	public static final String STATS_RESET = "ipsecurity.command.stats.reset";
	public static final String DEBUG = "ipsecurity.command.debug";

	/**
	 * Private so the holder cannot be instantiated.
	 */
	private Permissions() {
	}
}
