/*
 * Loads the messages_<language>.yml locale file and turns its entries into Adventure components
 * with the prefix and placeholders applied through Text. It also offers formatting helpers for
 * dates, durations, descriptions, privacy, status and page size. load picks the bundled resource,
 * falling back to English when that language is not bundled. It runs ConfigUpdater on the disk
 * copy, then reads the disk file, or the bundled resource when no file exists. Until load runs,
 * the configuration is empty, so every lookup returns its key.
 */
package fr.pririria.purplenetwork.purpletravel.config;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.util.ConfigUpdater;
import fr.pririria.purplenetwork.purpletravel.util.Text;
import fr.pririria.purplenetwork.purpletravel.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.YamlConfiguration;

public final class Locales {

    private final PurpleTravel plugin;
    /**
     * Starts empty and is replaced as a whole by load.
     */
    private YamlConfiguration config = new YamlConfiguration();
    /**
     * This pattern applies until load runs, and again whenever format.date cannot be used as a
     * pattern.
     */
    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    public Locales(PurpleTravel plugin) {
        this.plugin = plugin;
    }

    public void load(String language) {
        String resourceName = "messages_" + language.toLowerCase() + ".yml";
        File target = new File(plugin.getDataFolder(), resourceName);

        // The stream is only opened to test whether the resource is bundled, and
        // try-with-resources closes it.
        try (InputStream bundled = plugin.getResource(resourceName)) {
            if (bundled == null) {
                plugin.getLogger().warning("Unknown language '" + language + "', falling back to English.");
                // Both the resource name and the target file switch to English, so the updater and
                // the loader below use the same file.
                resourceName = "messages_en.yml";
                target = new File(plugin.getDataFolder(), resourceName);
            }
        } catch (IOException ignored) {
            // The stream was only opened to see that the resource exists.
        }
        // The updater runs before reading, so the load below sees the updated disk file.
        ConfigUpdater.update(plugin, resourceName, target);

        // Prefer the file on disk, otherwise fall back to the bundled resource.
        YamlConfiguration loaded = new YamlConfiguration();
        try {
            // A file on disk wins over the bundled copy.
            if (target.exists()) {
                loaded.load(target);
            } else {
                try (InputStream defaults = plugin.getResource(resourceName)) {
                    if (defaults != null) loaded.load(new InputStreamReader(defaults, StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            // After a failure the logged error is the only signal: whatever was loaded, possibly
            // nothing, is still installed, and missing entries then show their keys.
            plugin.getLogger().severe("Could not load locale file " + resourceName + ": " + e.getMessage());
        }
        this.config = loaded;
        try {
            // If format.date is missing, raw returns the key text itself, which is then tried as a
            // pattern. Any exception from either case falls back to the default pattern.
            this.dateFormatter = DateTimeFormatter.ofPattern(raw("format.date")).withZone(ZoneId.systemDefault());
        } catch (Exception ignored) {
            this.dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
        }
    }

    public String raw(String key) {
        // Using the key as the default makes a missing message visible as its key instead of blank
        // text.
        return config.getString(key, key);
    }

    public String prefix() {
        return config.getString("prefix", "");
    }

    /** Reads an integer setting from the locale file. */
    public int getInt(String key, int def) {
        return config.getInt(key, def);
    }

    public Component get(String key, String... placeholders) {
        // The varargs are turned into a map by Text.ph, as name/value pairs like "WARP", name.
        // Placeholders are applied to the message before the prefix is prepended.
        return Text.legacy(prefix() + Text.apply(raw(key), Text.ph(placeholders)));
    }

    public Component get(String key, Map<String, String> placeholders) {
        return Text.legacy(prefix() + Text.apply(raw(key), placeholders));
    }

    /**
     * Same as get but without the prefix.
     */
    public Component getNoPrefix(String key, String... placeholders) {
        return Text.legacy(Text.apply(raw(key), Text.ph(placeholders)));
    }

    public Component getNoPrefix(String key, Map<String, String> placeholders) {
        return Text.legacy(Text.apply(raw(key), placeholders));
    }

    /**
     * Each line is converted separately and none gets the prefix. A missing key gives Bukkit's
     * empty string list, so the result is empty.
     */
    public List<Component> getList(String key, Map<String, String> placeholders) {
        List<Component> out = new ArrayList<>();
        for (String line : config.getStringList(key)) {
            out.add(Text.legacy(Text.apply(line, placeholders)));
        }
        return out;
    }

    public List<Component> getList(String key, String... placeholders) {
        return getList(key, Text.ph(placeholders));
    }

    public List<String> getRawList(String key) {
        return config.getStringList(key);
    }

    public String date(Instant instant) {
        // A null instant prints as "-".
        if (instant == null) return "-";
        return dateFormatter.format(instant);
    }

    public String duration(long seconds) {
        // The unit labels and the "now" text all come from the locale file.
        return TimeUtil.format(seconds, raw("time.day"), raw("time.hour"), raw("time.minute"),
                raw("time.second"), raw("time.now"));
    }

    public String description(String description) {
        // Null or blank descriptions show the locale's placeholder text.
        return (description == null || description.isBlank()) ? raw("format.no-description") : description;
    }

    public String privacy(boolean publicHome) {
        return raw(publicHome ? "format.privacy-public" : "format.privacy-private");
    }

    public String status(boolean active) {
        return raw(active ? "format.status-active" : "format.status-inactive");
    }

    public int perPage() {
        // Clamped to at least 1, so 0 or -3 become 1, and a missing setting gives 8.
        return Math.max(1, getInt("format.per-page", 8));
    }
}
