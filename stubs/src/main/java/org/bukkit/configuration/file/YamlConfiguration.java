// Stand-in for the Bukkit server API (not the real server): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A YAML file held as nested maps, addressed by dotted paths such as "rate-limit.enabled". The
 * YAML itself is read and written by SnakeYAML.
 */
public class YamlConfiguration {
    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    private final Map<Object, Object> root = new LinkedHashMap<>();

    /**
     * A missing file gives an empty configuration, and so does an unreadable one, with a warning.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) {
            return config;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            if (loaded instanceof Map<?, ?> map) {
                config.root.putAll(map);
            } else if (loaded != null) {
                throw new YAMLException("the top level is not a mapping");
            }
        } catch (IOException | YAMLException exception) {
            LOGGER.warning("Cannot load " + file + ": " + exception.getMessage());
        }
        return config;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    /**
     * Scalars in the list are given as text; nested lists and maps are left out.
     */
    public List<String> getStringList(String path) {
        List<String> values = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null && !(item instanceof Map) && !(item instanceof List)) {
                    values.add(item.toString());
                }
            }
        }
        return values;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> maps = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    maps.add(map);
                }
            }
        }
        return maps;
    }

    /**
     * Creates the sections on the way to the last key.
     */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<Object, Object> section = root;
        for (int index = 0; index < keys.length - 1; index++) {
            if (!(section.get(keys[index]) instanceof Map)) {
                section.put(keys[index], new LinkedHashMap<>());
            }
            section = (Map<Object, Object>) section.get(keys[index]);
        }
        // A null value is stored as a null entry here, so save still writes the key; Bukkit's set
        // removes the key instead.
        section.put(keys[keys.length - 1], value);
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Bukkit's save creates missing parent folders first, while this throws an IOException
        // when the file's folder does not exist.
        Files.writeString(file.toPath(), new Yaml(options).dump(root), StandardCharsets.UTF_8);
    }

    private Object get(String path) {
        String[] keys = path.split("\\.");
        Map<?, ?> section = root;
        for (int index = 0; index < keys.length - 1; index++) {
            if (!(section.get(keys[index]) instanceof Map<?, ?> next)) {
                return null;
            }
            section = next;
        }
        return section.get(keys[keys.length - 1]);
    }
}
