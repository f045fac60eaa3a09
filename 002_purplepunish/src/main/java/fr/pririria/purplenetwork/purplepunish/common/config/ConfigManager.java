package fr.pririria.purplenetwork.purplepunish.common.config;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One YAML file read with SnakeYAML, so it works the same on every platform. A missing file is
 * first written from the bundled resource of the given name. Values are read by dotted path.
 */
public final class ConfigManager {

    private final File file;
    private final String resourceName;
    private final Logger logger;
    /** Replaced whole on each load, so readers on other threads see either the old or the new tree. */
    private volatile Map<?, ?> root = Map.of();

    public ConfigManager(File file, String resourceName, Logger logger) {
        this.file = file;
        this.resourceName = resourceName;
        this.logger = logger;
    }

    public void load() {
        if (!file.exists()) {
            try (InputStream in = ConfigManager.class.getClassLoader().getResourceAsStream(resourceName)) {
                if (in == null) {
                    logger.warning("[PurplePunish] No bundled " + resourceName + "; " + file.getName() + " not created.");
                } else {
                    Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
                    Files.copy(in, file.toPath());
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "[PurplePunish] Could not write " + file, e);
            }
        }
        if (!file.exists()) return;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            root = loaded instanceof Map<?, ?> map ? map : Map.of();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "[PurplePunish] Could not read " + file + ": " + e.getMessage(), e);
        }
    }

    public void reload() {
        load();
    }

    /** The plain value (String, Number, Boolean, List or Map) at a dotted path, or null. */
    public Object getRaw(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(part);
        }
        return node;
    }

    public String getString(String path, String def) {
        Object value = getRaw(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = getRaw(path);
        if (value instanceof Boolean b) return b;
        if (value instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(s);
        }
        return def;
    }

    public int getInt(String path, int def) {
        Object value = getRaw(path);
        if (value instanceof Number n) return n.intValue();
        try {
            return value == null ? def : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Never null: a missing or non-list value gives an empty list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (getRaw(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o != null) out.add(o.toString());
            }
        }
        return out;
    }
}
