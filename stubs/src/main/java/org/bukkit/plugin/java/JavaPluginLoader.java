// Stand-in for the Bukkit server API (not the real server): the host's part of loading a plug-in.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /**
     * Reads plugin.yml through the loader, creates the main class in it and gives the plug-in the
     * server, its data folder pluginsFolder/name and the commands it declares. Does not enable it.
     */
    public static JavaPlugin load(Server server, ClassLoader loader, File pluginsFolder)
            throws IOException, ReflectiveOperationException {
        Map<?, ?> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml is missing.");
            }
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        Map<String, PluginCommand> commands = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            // Only the command names are kept; aliases are not registered.
            declared.keySet().forEach(command -> commands.put(String.valueOf(command).toLowerCase(Locale.ROOT), new PluginCommand()));
        }
        JavaPlugin plugin = Class.forName(String.valueOf(description.get("main")), true, loader)
                .asSubclass(JavaPlugin.class)
                .getDeclaredConstructor()
                .newInstance();
        plugin.init(server, new File(pluginsFolder, name), name, commands);
        return plugin;
    }
}
