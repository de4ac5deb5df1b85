// Stand-in for the Bukkit server (not the real server): the host's part that the plug-in needs.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * A console server in a folder: loads one plug-in, fires login and ping events to its handlers
 * and runs its commands as the console. Start it with the plug-in jar:
 * {@code java -jar bukkit-stand-in.jar plugin.jar}.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOGGER = Logger.getLogger("Server");

    /**
     * The console holds every permission, as on a real server; colour codes are left out of what
     * it prints.
     */
    public static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message.replaceAll("\u00A7.", ""));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    private final File folder;
    private final Properties properties = new Properties();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1, runnable -> {
        Thread thread = new Thread(runnable, "Server-Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private JavaPlugin plugin;

    /**
     * Reads server.properties from the server folder when it is there.
     */
    public StandInServer(File folder) throws IOException {
        this.folder = folder;
        File file = new File(folder, "server.properties");
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
    }

    /**
     * Loads the plug-in that the class loader holds, with its data folder under plugins/, and
     * enables it.
     */
    public JavaPlugin enable(ClassLoader loader) throws IOException, ReflectiveOperationException {
        plugin = JavaPluginLoader.load(this, loader, new File(folder, "plugins"));
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        plugin.onDisable();
        timer.shutdownNow();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public boolean getOnlineMode() {
        return Boolean.parseBoolean(properties.getProperty("online-mode", "true"));
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned here, so a non-public @EventHandler method is skipped,
        // unlike Bukkit, which also registers the listener class's own private handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(handler, listener, method));
            }
        }
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin owner, Runnable task, long delayTicks, long periodTicks) {
        // A tick is taken as a fixed 50 ms of wall-clock time on one shared thread, not tied to a
        // real server tick loop.
        Future<?> future = timer.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (RuntimeException exception) {
                LOGGER.log(Level.WARNING, "A scheduled task threw an exception", exception);
            }
        }, delayTicks * 50L, periodTicks * 50L, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    public AsyncPlayerPreLoginEvent login(String name, UUID uuid, InetAddress address) {
        // The event fires on the calling thread, and runLine passes a null UUID for "-", which a
        // real server never gives.
        return fire(new AsyncPlayerPreLoginEvent(name, address, uuid));
    }

    public String ping(InetAddress address) {
        return fire(new ServerListPingEvent(address, properties.getProperty("motd", "A Minecraft Server"))).getMotd();
    }

    /**
     * Runs a command line, with or without its leading slash, as the sender.
     */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").trim().split("\\s+");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        try {
            // The executor's false result is ignored, so no usage message is sent, unlike Bukkit,
            // which then sends the command's plugin.yml usage.
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException exception) {
            LOGGER.log(Level.SEVERE, "Unhandled exception executing '" + line + "'", exception);
            sender.sendMessage("An internal error occurred while attempting to perform this command.");
        }
    }

    /**
     * Hands the event to every handler that takes it, in priority order.
     */
    private <T> T fire(T event) {
        handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(handler -> handler.annotation().priority()))
                .forEach(handler -> {
                    try {
                        handler.method().invoke(handler.listener(), event);
                    } catch (IllegalAccessException | InvocationTargetException exception) {
                        LOGGER.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), exception);
                    }
                });
        return event;
    }

    private void runLine(String line) throws IOException {
        String[] words = line.split("\\s+");
        if (words[0].equals("login") && words.length == 4) {
            UUID uuid = words[2].equals("-") ? null : UUID.fromString(words[2]);
            AsyncPlayerPreLoginEvent event = login(words[1], uuid, InetAddress.getByName(words[3]));
            CONSOLE.sendMessage(event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED
                    ? "Login allowed."
                    : "Login refused (" + event.getLoginResult() + "): " + event.getKickMessage());
        } else if (words[0].equals("ping") && words.length == 2) {
            // The MOTD keeps its colour codes, written as '&', since its colour may be all that
            // tells one state from another.
            System.out.println("MOTD: " + ping(InetAddress.getByName(words[1])).replace('\u00A7', '&'));
        } else if (!line.isEmpty()) {
            dispatch(CONSOLE, line);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-stand-in.jar <plugin.jar>");
            System.exit(2);
        }
        // Log lines go to standard output in a server's form, in order with the console's replies.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: [%3$s] %5$s%6$s%n");
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new ConsoleHandler() {
            {
                setOutputStream(System.out);
            }
        });
        StandInServer server = new StandInServer(new File("."));
        server.enable(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        LOGGER.info("Done. Type login <player> <uuid|-> <ip>, ping <ip>, a command, or stop.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            try {
                server.runLine(line.trim());
            } catch (IllegalArgumentException | IOException exception) {
                System.out.println("Bad line: " + exception.getMessage());
            }
        }
        server.stop();
        System.exit(0);
    }

    private record RegisteredHandler(EventHandler annotation, Object listener, Method method) {
    }
}
