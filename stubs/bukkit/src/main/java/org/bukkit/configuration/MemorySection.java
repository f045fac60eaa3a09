// Stand-in for the Bukkit/Paper API (configuration), not the real server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of a configuration: an ordered map of keys to values, sub-sections and comments. */
public class MemorySection implements ConfigurationSection {

    /** One key's value and the comment lines kept with it (null lines are blank lines). */
    protected static final class Entry {
        Object value;
        List<String> comments = Collections.emptyList();
        List<String> inlineComments = Collections.emptyList();

        Entry(Object value) {
            this.value = value;
        }
    }

    protected final Map<String, Entry> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = (Configuration) this;
        this.parent = null;
        this.path = "";
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.parent = parent;
        this.path = path;
        this.root = parent.getRoot();
        this.fullPath = parent.getCurrentPath().isEmpty() ? path : parent.getCurrentPath() + "." + path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(this, "", deep, keys);
        return keys;
    }

    private static void collectKeys(MemorySection section, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Entry> e : section.map.entrySet()) {
            keys.add(prefix + e.getKey());
            if (deep && e.getValue().value instanceof MemorySection child) {
                collectKeys(child, prefix + e.getKey() + ".", true, keys);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    /** The entry at a path, or null; sections on the way are never created. */
    private Entry entry(String path) {
        MemorySection section = this;
        // Paths always split on a dot here; Bukkit splits on the path separator set in the root's
        // options, which defaults to a dot.
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Entry e = section.map.get(parts[i]);
            if (e == null || !(e.value instanceof MemorySection child)) {
                return null;
            }
            section = child;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        Entry e = entry(path);
        return e == null ? def : e.value;
    }

    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        String full = fullPath.isEmpty() ? path : fullPath + "." + path;
        return defaults.get(full);
    }

    /**
     * Unlike Bukkit, a Map value is turned into a sub-section here instead of being stored as the
     * map itself, and an empty path is stored under the key "" where Bukkit throws an
     * IllegalArgumentException.
     */
    @Override
    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Entry e = section.map.get(parts[i]);
            if (e != null && e.value instanceof MemorySection child) {
                section = child;
            } else if (value == null) {
                return;
            } else {
                section = (MemorySection) section.createSection(parts[i]);
            }
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> m) {
            section.createSection(key, m);
        } else {
            Entry e = section.map.get(key);
            if (e == null) {
                section.map.put(key, new Entry(value));
            } else {
                e.value = value;
            }
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            MemorySection parentSection = (MemorySection) getOrCreate(path.substring(0, dot));
            return parentSection.createSection(path.substring(dot + 1));
        }
        MemorySection child = new MemorySection(this, path);
        Entry e = map.get(path);
        if (e == null) {
            map.put(path, new Entry(child));
        } else {
            e.value = child;
        }
        return child;
    }

    private ConfigurationSection getOrCreate(String path) {
        Object existing = get(path, null);
        return existing instanceof ConfigurationSection s ? s : createSection(path);
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) {
                section.createSection(key, m);
            } else {
                section.set(key, e.getValue());
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        // The fallback here comes from get(path), so a local value that is not a number gives 0,
        // while Bukkit falls back to the default's number: with the local value "abc" and a
        // default of 7, this returns 0 and Bukkit returns 7. getBoolean, getDouble, getLong and
        // getList below work the same way.
        return getInt(path, get(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, get(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, get(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, get(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, get(path) instanceof List<?> l ? l : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection s ? s : null;
        }
        // When only the defaults hold a section, the defaults' own section object is returned;
        // Bukkit instead creates a new empty section at this path and returns that, so writes
        // through the result change the defaults here but not in Bukkit.
        return getDefault(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public List<String> getComments(String path) {
        Entry e = entry(path);
        return e == null ? Collections.emptyList() : Collections.unmodifiableList(e.comments);
    }

    @Override
    public List<String> getInlineComments(String path) {
        Entry e = entry(path);
        return e == null ? Collections.emptyList() : Collections.unmodifiableList(e.inlineComments);
    }

    @Override
    public void setComments(String path, List<String> comments) {
        Entry e = entry(path);
        if (e != null) {
            e.comments = comments == null ? Collections.emptyList() : new ArrayList<>(comments);
        }
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        Entry e = entry(path);
        if (e != null) {
            e.inlineComments = comments == null ? Collections.emptyList() : new ArrayList<>(comments);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
