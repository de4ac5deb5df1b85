/*
 * Runs the /ipsecurity command and its tab completion for a Bukkit plugin. onCommand picks a
 * handler from the first argument. Each handler checks a permission and validates its arguments,
 * then either reads the access manager's current snapshot or calls a plugin mutation method and
 * reports the returned MutationResult. That report includes the config load errors and warnings.
 * Bad input surfaces as IllegalArgumentException and save failures as IOException; onCommand
 * catches both once and turns them into a red chat line, so every path returns true. All listings
 * share one paging helper.
 */
package dev.eldelia.ipsecuritylist.command;

import dev.eldelia.ipsecuritylist.IpSecurityListPlugin;
import dev.eldelia.ipsecuritylist.access.AccessSnapshot;
import dev.eldelia.ipsecuritylist.access.ConfiguredIpEntry;
import dev.eldelia.ipsecuritylist.access.TemporaryAllowEntry;
import dev.eldelia.ipsecuritylist.config.ConfigLoadResult;
import dev.eldelia.ipsecuritylist.config.MutationResult;
import dev.eldelia.ipsecuritylist.net.IpAddressUtil;
import dev.eldelia.ipsecuritylist.util.DurationParser;
import dev.eldelia.ipsecuritylist.util.Text;

import java.io.IOException;
import java.time.Duration;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class IpSecurityCommand implements CommandExecutor, TabCompleter {
    /**
     * Number of entries shown per page by sendPage; with 8, a list of 17 entries spans 3 pages.
     */
    private static final int PAGE_SIZE = 8;
    /**
     * Formats temporary-entry expiry instants with an offset, in the server's default time zone,
     * for the templist output.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.systemDefault());

    /**
     * Source of the access snapshot and the stats manager, and of the mutation methods that change
     * and save the configuration.
     */
    private final IpSecurityListPlugin plugin;

    public IpSecurityCommand(IpSecurityListPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Help is handled before the try block because it takes no arguments and cannot throw the
        // caught exceptions.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            return handleHelp(sender);
        }

        try {
            // Lowercasing with Locale.ROOT makes subcommand matching case-insensitive regardless
            // of the server's default locale.
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                case "reload" -> handleReload(sender);
                case "add" -> handleAdd(sender, args);
                case "remove", "del", "delete" -> handleRemove(sender, args);
                case "list" -> handleList(sender, args);
                case "tempadd" -> handleTempAdd(sender, args);
                case "tempremove", "tempdel", "tempdelete" -> handleTempRemove(sender, args);
                case "templist" -> handleTempList(sender, args);
                case "panic" -> handlePanic(sender, args);
                case "uuid" -> handleUuid(sender, args);
                case "stats" -> handleStats(sender, args);
                case "debug" -> handleDebug(sender, args);
                default -> {
                    send(sender, "&cUnknown subcommand. Use &f/" + label + " help&c.");
                    // Returning true rather than false stops Bukkit from also printing the
                    // command's registered usage text.
                    yield true;
                }
            };
        } catch (IllegalArgumentException exception) {
            send(sender, "&c" + exception.getMessage());
            return true;
        } catch (IOException exception) {
            send(sender, "&cCould not save config.yml: &f" + exception.getMessage());
            return true;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First argument: only subcommands whose permission the sender holds are offered, matched
        // by prefix.
        if (args.length == 1) {
            return filter(args[0], permittedSubcommands(sender));
        }
        // Second argument: the removal commands suggest entries that currently exist in the live
        // snapshot, and the mode-style commands suggest their fixed keywords.
        if (args.length == 2) {
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                case "remove", "del", "delete" -> filter(args[1], allowlistEntries());
                case "tempremove", "tempdel", "tempdelete" -> filter(args[1], temporaryEntries());
                case "panic" -> filter(args[1], List.of("on", "off", "status"));
                case "debug" -> filter(args[1], List.of("on", "off"));
                case "stats" -> filter(args[1], List.of("reset"));
                case "uuid" -> filter(args[1], List.of("add", "remove", "list"));
                default -> List.of();
            };
        }
        // Third argument of uuid remove suggests the whitelisted UUIDs, as strings sorted
        // alphabetically.
        if (args.length == 3 && args[0].equalsIgnoreCase("uuid") && args[1].equalsIgnoreCase("remove")) {
            return filter(args[2], plugin.getAccessManager().snapshot().uuidWhitelist().stream()
                .map(UUID::toString)
                .sorted()
                .toList());
        }
        // Sample durations offered for tempadd; the text typed here is later parsed by
        // DurationParser.
        if (args.length == 3 && args[0].equalsIgnoreCase("tempadd")) {
            return filter(args[2], List.of("15m", "1h", "12h", "1d", "1w"));
        }
        return List.of();
    }

    private boolean handleHelp(CommandSender sender) {
        if (!require(sender, "ipsecurity.command.help")) {
            return true;
        }
        send(sender, "&bIPSecurityList commands:");
        send(sender, "&7/ipsecurity reload");
        send(sender, "&7/ipsecurity add <ip|cidr>");
        send(sender, "&7/ipsecurity remove <ip|cidr>");
        send(sender, "&7/ipsecurity list [page]");
        send(sender, "&7/ipsecurity tempadd <ip|cidr> <time> [note]");
        send(sender, "&7/ipsecurity tempremove <ip|cidr>");
        send(sender, "&7/ipsecurity templist [page]");
        send(sender, "&7/ipsecurity panic <on|off|status>");
        send(sender, "&7/ipsecurity uuid <add|remove|list> [uuid]");
        send(sender, "&7/ipsecurity stats [ip|reset]");
        send(sender, "&7/ipsecurity debug <on|off>");
        return true;
    }

    private boolean handleReload(CommandSender sender) {
        if (!require(sender, "ipsecurity.command.reload")) {
            return true;
        }
        // Reloading yields a ConfigLoadResult. Its snapshot version is shown first, followed by
        // any errors and warnings.
        ConfigLoadResult result = plugin.reloadSecurityConfig();
        send(sender, "&aConfiguration reloaded. Snapshot version: &f" + result.snapshot().version());
        sendLoadIssues(sender, result);
        return true;
    }

    private boolean handleAdd(CommandSender sender, String[] args) throws IOException {
        if (!require(sender, "ipsecurity.command.add")) {
            return true;
        }
        // Only the presence of the address argument is checked here; the raw text is handed to the
        // plugin, which parses it.
        requireArgs(args, 2, "/ipsecurity add <ip|cidr>");
        sendMutation(sender, plugin.addAllowEntry(args[1]));
        return true;
    }

    private boolean handleRemove(CommandSender sender, String[] args) throws IOException {
        if (!require(sender, "ipsecurity.command.remove")) {
            return true;
        }
        requireArgs(args, 2, "/ipsecurity remove <ip|cidr>");
        sendMutation(sender, plugin.removeAllowEntry(args[1]));
        return true;
    }

    private boolean handleList(CommandSender sender, String[] args) {
        if (!require(sender, "ipsecurity.command.list")) {
            return true;
        }
        // The optional page number is args[1]; it defaults to 1 when absent.
        int page = parsePage(args, 1);
        // Sorting by canonical text gives a stable order, so a page number refers to the same
        // entries while the snapshot is unchanged.
        List<ConfiguredIpEntry> entries = plugin.getAccessManager().snapshot().allowlist().stream()
            .sorted(Comparator.comparing(ConfiguredIpEntry::canonical))
            .toList();
        sendPage(sender, "Permanent allowlist", entries, page, ConfiguredIpEntry::canonical);
        return true;
    }

    private boolean handleTempAdd(CommandSender sender, String[] args) throws IOException {
        if (!require(sender, "ipsecurity.command.tempadd")) {
            return true;
        }
        requireArgs(args, 3, "/ipsecurity tempadd <ip|cidr> <time> [note]");
        // args[2] is the duration, and every word from args[3] onward forms an optional note. The
        // sender's name is recorded as the creator.
        Duration duration = DurationParser.parse(args[2]);
        String comment = join(args, 3);
        sendMutation(sender, plugin.addTemporaryEntry(args[1], duration, sender.getName(), comment));
        return true;
    }

    private boolean handleTempRemove(CommandSender sender, String[] args) throws IOException {
        if (!require(sender, "ipsecurity.command.tempremove")) {
            return true;
        }
        requireArgs(args, 2, "/ipsecurity tempremove <ip|cidr>");
        sendMutation(sender, plugin.removeTemporaryEntry(args[1]));
        return true;
    }

    private boolean handleTempList(CommandSender sender, String[] args) {
        if (!require(sender, "ipsecurity.command.templist")) {
            return true;
        }
        int page = parsePage(args, 1);
        // Sorted by expiry time, so entries that lapse soonest appear on the first page.
        List<TemporaryAllowEntry> entries = plugin.getAccessManager().snapshot().temporaryAllows().stream()
            .sorted(Comparator.comparing(TemporaryAllowEntry::expiresAt))
            .toList();
        sendPage(sender, "Temporary allowlist", entries, page, entry -> entry.canonical()
            + " expires=" + TIME_FORMAT.format(entry.expiresAt())
            + " by=" + entry.createdBy());
        return true;
    }

    private boolean handlePanic(CommandSender sender, String[] args) throws IOException {
        if (!require(sender, "ipsecurity.command.panic")) {
            return true;
        }
        // A missing argument or "status" only reads the snapshot and writes nothing.
        if (args.length < 2 || args[1].equalsIgnoreCase("status")) {
            send(sender, "&7Panic mode: &f" + plugin.getAccessManager().snapshot().settings().panicMode());
            return true;
        }
        // Any of the accepted on/off spellings is valid here; any other word raises
        // IllegalArgumentException.
        boolean enabled = parseOnOff(args[1]);
        sendMutation(sender, plugin.setPanicMode(enabled));
        return true;
    }

    private boolean handleUuid(CommandSender sender, String[] args) throws IOException {
        // Arguments are checked before the permission because the required permission depends on
        // the action.
        requireArgs(args, 2, "/ipsecurity uuid <add|remove|list> [uuid]");
        String action = args[1].toLowerCase(Locale.ROOT);
        if (action.equals("list")) {
            if (!require(sender, "ipsecurity.command.uuid.list")) {
                return true;
            }
            // For uuid list the page number is the third argument, index 2.
            int page = parsePage(args, 2);
            List<UUID> uuids = plugin.getAccessManager().snapshot().uuidWhitelist().stream()
                .sorted(Comparator.comparing(UUID::toString))
                .toList();
            sendPage(sender, "UUID whitelist", uuids, page, UUID::toString);
            return true;
        }

        // Add and remove need the UUID as a third argument; the usage text echoes the lowercased
        // action.
        requireArgs(args, 3, "/ipsecurity uuid " + action + " <uuid>");
        // A malformed UUID throws IllegalArgumentException, which onCommand reports. This parse
        // runs before the add or remove permission check.
        UUID uuid = UUID.fromString(args[2]);
        if (action.equals("add")) {
            if (!require(sender, "ipsecurity.command.uuid.add")) {
                return true;
            }
            sendMutation(sender, plugin.addUuid(uuid));
            return true;
        }
        if (action.equals("remove") || action.equals("del") || action.equals("delete")) {
            if (!require(sender, "ipsecurity.command.uuid.remove")) {
                return true;
            }
            sendMutation(sender, plugin.removeUuid(uuid));
            return true;
        }
        // Reached only for an action other than list, add, remove, del or delete, after a valid
        // UUID was given.
        throw new IllegalArgumentException("Unknown UUID action. Use add, remove or list.");
    }

    private boolean handleStats(CommandSender sender, String[] args) {
        // Reset is checked first and under its own permission, so it does not also need the
        // general stats permission.
        if (args.length >= 2 && args[1].equalsIgnoreCase("reset")) {
            if (!require(sender, "ipsecurity.command.stats.reset")) {
                return true;
            }
            plugin.getStatsManager().reset();
            send(sender, "&aStatistics reset.");
            return true;
        }

        if (!require(sender, "ipsecurity.command.stats")) {
            return true;
        }
        if (args.length >= 2) {
            // The argument is parsed as an IP literal and normalized before its per-address stats
            // are looked up.
            String ip = IpAddressUtil.normalize(
                IpAddressUtil.parseLiteral(args[1])
            );
            plugin.getStatsManager().ipLines(ip).forEach(line -> send(sender, "&7" + line));
            return true;
        }
        plugin.getStatsManager().summaryLines().forEach(line -> send(sender, "&7" + line));
        // After the summary, at most ten top-address lines are requested.
        plugin.getStatsManager().topIpLines(10).forEach(line -> send(sender, "&8- &7" + line));
        return true;
    }

    private boolean handleDebug(CommandSender sender, String[] args) throws IOException {
        if (!require(sender, "ipsecurity.command.debug")) {
            return true;
        }
        requireArgs(args, 2, "/ipsecurity debug <on|off>");
        sendMutation(sender, plugin.setDebugEnabled(parseOnOff(args[1])));
        return true;
    }

    private void sendMutation(CommandSender sender, MutationResult result) {
        // Green marks a result that changed something and yellow one that did not; the load issues
        // from the resulting config follow.
        send(sender, (result.changed() ? "&a" : "&e") + result.message());
        sendLoadIssues(sender, result.loadResult());
    }

    private void sendLoadIssues(CommandSender sender, ConfigLoadResult result) {
        // The error header notes fail-closed only when the loaded settings enable it. At most five
        // errors and five warnings are printed.
        if (result.hasErrors()) {
            send(sender, "&cConfig errors: &f" + result.errors().size()
                + (result.settings().failClosedOnConfigError() ? " &7(fail-closed active)" : ""));
            result.errors().stream().limit(5).forEach(error -> send(sender, "&c- &7" + error));
        }
        if (result.hasWarnings()) {
            result.warnings().stream().limit(5).forEach(warning -> send(sender, "&e- &7" + warning));
        }
    }

    private <T> void sendPage(
        CommandSender sender,
        String title,
        List<T> items,
        int page,
        Function<T, String> formatter
    ) {
        // Page count rounds up and is at least 1. For example, 17 items give ceil(2.125) = 3 pages
        // and 0 items give 1 page.
        int pages = Math.max(1, (int) Math.ceil(items.size() / (double) PAGE_SIZE));
        // Out-of-range requests are clamped. Asking for page 9 of 3 shows page 3, where start = 16
        // and end = min(17, 24) = 17, so one line appears.
        int safePage = Math.max(1, Math.min(page, pages));
        int start = (safePage - 1) * PAGE_SIZE;
        int end = Math.min(items.size(), start + PAGE_SIZE);

        // The header is sent even for an empty list, which reads page 1/1 with total 0.
        send(sender, "&b" + title + " &7(page &f" + safePage + "&7/&f" + pages + "&7, total &f" + items.size() + "&7)");
        // The empty check follows the header so the sender still sees which list was requested.
        if (items.isEmpty()) {
            send(sender, "&7No entries.");
            return;
        }
        for (int index = start; index < end; index++) {
            send(sender, "&8- &f" + formatter.apply(items.get(index)));
        }
    }

    /**
     * The order of the additions here is the order in which completions are offered.
     */
    private List<String> permittedSubcommands(CommandSender sender) {
        List<String> commands = new ArrayList<>();
        addIfPermitted(sender, commands, "ipsecurity.command.help", "help");
        addIfPermitted(sender, commands, "ipsecurity.command.reload", "reload");
        addIfPermitted(sender, commands, "ipsecurity.command.add", "add");
        addIfPermitted(sender, commands, "ipsecurity.command.remove", "remove");
        addIfPermitted(sender, commands, "ipsecurity.command.list", "list");
        addIfPermitted(sender, commands, "ipsecurity.command.tempadd", "tempadd");
        addIfPermitted(sender, commands, "ipsecurity.command.tempremove", "tempremove");
        addIfPermitted(sender, commands, "ipsecurity.command.templist", "templist");
        addIfPermitted(sender, commands, "ipsecurity.command.panic", "panic");
        // The uuid subcommand is offered to anyone with the list permission, since that is its
        // read-only action.
        addIfPermitted(sender, commands, "ipsecurity.command.uuid.list", "uuid");
        addIfPermitted(sender, commands, "ipsecurity.command.stats", "stats");
        addIfPermitted(sender, commands, "ipsecurity.command.debug", "debug");
        return commands;
    }

    /**
     * Gives the canonical text of each permanent entry, sorted, as remove completions.
     */
    private List<String> allowlistEntries() {
        AccessSnapshot snapshot = plugin.getAccessManager().snapshot();
        return snapshot.allowlist().stream().map(ConfiguredIpEntry::canonical).sorted().toList();
    }

    /**
     * Gives the canonical text of each temporary entry, sorted, as tempremove completions.
     */
    private List<String> temporaryEntries() {
        AccessSnapshot snapshot = plugin.getAccessManager().snapshot();
        return snapshot.temporaryAllows().stream().map(TemporaryAllowEntry::canonical).sorted().toList();
    }

    private static void addIfPermitted(CommandSender sender, List<String> commands, String permission, String command) {
        if (sender.hasPermission(permission)) {
            commands.add(command);
        }
    }

    /**
     * Case-insensitive prefix match; an empty prefix returns every value in its original order.
     */
    private static List<String> filter(String prefix, List<String> values) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }

    /**
     * Throws a usage message when fewer than the minimum tokens are present. The subcommand itself
     * counts as one token.
     */
    private static void requireArgs(String[] args, int minimum, String usage) {
        if (args.length < minimum) {
            throw new IllegalArgumentException("Usage: " + usage);
        }
    }

    /**
     * A missing argument means page 1, and values below 1 are raised to 1, so "0" and "-4" both
     * give page 1. Non-numeric or out-of-int-range text becomes an IllegalArgumentException.
     */
    private static int parsePage(String[] args, int index) {
        if (args.length <= index) {
            return 1;
        }
        try {
            return Math.max(1, Integer.parseInt(args[index]));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Page must be a number.");
        }
    }

    /**
     * Four spellings each are accepted for on and off, compared case-insensitively.
     */
    private static boolean parseOnOff(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "on", "true", "enable", "enabled" -> true;
            case "off", "false", "disable", "disabled" -> false;
            default -> throw new IllegalArgumentException("Expected on or off.");
        };
    }

    private static String join(String[] args, int start) {
        if (args.length <= start) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int index = start; index < args.length; index++) {
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(args[index]);
        }
        return builder.toString();
    }

    /**
     * On denial, require tells the sender the missing permission node and returns false; callers
     * then return true without acting.
     */
    private static boolean require(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        send(sender, "&cYou do not have permission: &f" + permission);
        return false;
    }

    /**
     * Every message gets the plugin prefix and goes through Text.colorize, which handles the
     * ampersand color codes used throughout.
     */
    private static void send(CommandSender sender, String message) {
        sender.sendMessage(Text.colorize("&8[&bIPSec&8] &r" + message));
    }
}
