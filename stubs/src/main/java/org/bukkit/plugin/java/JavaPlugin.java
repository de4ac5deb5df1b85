// Stand-in for the Bukkit server API (not the real server): only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/**
 * Base of a plug-in's main class. The host fills in the server, data folder, logger and commands
 * through JavaPluginLoader before it calls onEnable.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;

    final void init(Server server, File dataFolder, String name, Map<String, PluginCommand> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    /**
     * Returns the command that plugin.yml declares under this name, or null.
     */
    public PluginCommand getCommand(String name) {
        // Unlike Bukkit, aliases and the plugin:name form are not looked up.
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Copies a resource of the plug-in's own class loader into the data folder; an existing file
     * stays unless replace is true.
     */
    public void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        // Bukkit logs a warning here; this stub returns silently.
        if (target.exists() && !replace) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found.");
            }
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + name + " to " + target, exception);
        }
    }
}
