package dev.eldelia.ipsecuritylist;

import dev.eldelia.ipsecuritylist.config.ConfigLoadResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

import standin.StandInServer;

/**
 * The plug-in in the stand-in server on a temporary server folder, loaded from the test class path
 * as the server loads it from its jar, with what it logs recorded.
 */
public final class TestServer implements AutoCloseable {
    private final StandInServer server;
    public final IpSecurityListPlugin plugin;
    public final File dataFolder;
    /**
     * Copy-on-write because records may be published from other threads while a test reads the
     * list.
     */
    public final List<String> logs = new CopyOnWriteArrayList<>();
    /**
     * Loggers are shared by name across the JVM, so the handler is removed on close or it keeps
     * collecting for later tests.
     */
    private final Logger logger = Logger.getLogger("IPSecurityList");
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logs.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private TestServer(Path folder) throws Exception {
        logger.addHandler(handler);
        server = new StandInServer(folder.toFile());
        // Loading through the test class loader means the bundled config.yml resource is the one
        // the plug-in copies.
        plugin = (IpSecurityListPlugin) server.enable(getClass().getClassLoader());
        dataFolder = plugin.getDataFolder();
    }

    /**
     * Without settings the first start writes config.yml itself; with key and value pairs, the
     * bundled config.yml is written with them set before the start.
     */
    public static TestServer start(Path folder, Object... settings) throws Exception {
        // Only with settings is the file written before start; otherwise the plug-in creates it.
        if (settings.length > 0) {
            set(folder.resolve("plugins/IPSecurityList/config.yml").toFile(), settings);
        }
        return new TestServer(folder);
    }

    /**
     * Sets the keys in config.yml and reloads it, as an admin edits the file and runs reload.
     */
    public ConfigLoadResult reload(Object... settings) throws IOException {
        set(new File(dataFolder, "config.yml"), settings);
        return plugin.reloadSecurityConfig();
    }

    public YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public AsyncPlayerPreLoginEvent login(String ip, UUID uuid) throws IOException {
        return server.login("Steve", uuid, InetAddress.getByName(ip));
    }

    public AsyncPlayerPreLoginEvent login(String ip) throws IOException {
        return login(ip, null);
    }

    public boolean allowed(String ip) throws IOException {
        return login(ip).getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED;
    }

    public String ping(String ip) throws IOException {
        return server.ping(InetAddress.getByName(ip));
    }

    /**
     * Runs a command line as a sender that holds only the given permissions, or all with none
     * given, and returns what it was sent without colour codes.
     */
    public List<String> run(String line, String... permissions) {
        List<String> messages = new ArrayList<>();
        server.dispatch(new CommandSender() {
            @Override
            public void sendMessage(String message) {
                messages.add(message.replaceAll("\u00A7.", ""));
            }

            @Override
            public boolean hasPermission(String permission) {
                // No permissions given means every permission is held.
                return permissions.length == 0 || List.of(permissions).contains(permission);
            }

            @Override
            public String getName() {
                return "admin";
            }
        }, line);
        return messages;
    }

    @Override
    public void close() {
        // The server stops before the handler is removed, so messages logged on shutdown are still
        // recorded.
        server.stop();
        logger.removeHandler(handler);
    }

    private static void set(File file, Object... settings) throws IOException {
        // The bundled file is copied first so keys not set here keep their defaults.
        if (!file.exists()) {
            Files.createDirectories(file.getParentFile().toPath());
            try (InputStream in = TestServer.class.getResourceAsStream("/config.yml")) {
                Files.copy(in, file.toPath());
            }
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // Settings alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException.
        for (int index = 0; index < settings.length; index += 2) {
            // A dotted key such as "proxy.trusted-proxies" creates the nested sections.
            config.set((String) settings[index], settings[index + 1]);
        }
        config.save(file);
    }
}
