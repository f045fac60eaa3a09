package fr.pririria.purplenetwork.purpletravel.util;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Synchronises a bundled YAML resource with the copy on disk: keys that
 * exist in the bundled default but are missing from the file are added,
 * together with their comments. Keys already present in the file are left
 * untouched; only the missing pieces are inserted.
 */
public final class ConfigUpdater {

    private ConfigUpdater() {
    }

    /**
     * Brings {@code file} up to date with the bundled {@code resourceName}.
     * If the file does not exist yet, the bundled resource is saved as is.
     *
     * @return the number of keys added, {@code 0} if nothing was added,
     *         {@code -1} on error or if the resource is missing.
     */
    public static int update(Plugin plugin, String resourceName, File file) {
        // The stream is closed by try-with-resources on every path; a missing bundled resource
        // reports -1 before the disk file is touched.
        try (InputStream stream = plugin.getResource(resourceName)) {
            if (stream == null) return -1;

            if (!file.exists()) {
                // The file is created from the resource and 0 is returned, so a fresh copy never
                // counts as added keys.
                plugin.saveResource(resourceName, false);
                return 0;
            }

            YamlConfiguration defaults = new YamlConfiguration();
            defaults.load(new InputStreamReader(stream, StandardCharsets.UTF_8));

            YamlConfiguration disk = new YamlConfiguration();
            // Comments are parsed before loading so the existing ones are written back on save.
            disk.options().parseComments(true);
            disk.load(file);

            // A huge width avoids re-wrapping long lines on save.
            disk.options().width(10000);

            int added = 0;
            for (String key : defaults.getKeys(true)) {
                // getKeys(true) yields a section before its nested leaves. A missing section is
                // created empty so its comments are copied, and filled by setting its leaves;
                // values already on disk are never overwritten.
                if (disk.contains(key)) continue;
                boolean section = defaults.isConfigurationSection(key);
                if (section) disk.createSection(key);
                else disk.set(key, defaults.get(key));
                List<String> own = defaults.getComments(key);
                if (!own.isEmpty()) disk.setComments(key, own);
                List<String> inline = defaults.getInlineComments(key);
                if (!inline.isEmpty()) disk.setInlineComments(key, inline);
                if (!section) added++;
            }

            // The file is rewritten only when a key was added.
            if (added > 0) {
                disk.save(file);
                plugin.getLogger().info("Updated " + resourceName + " with " + added + " new key(s).");
            }
            return added;
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not update " + resourceName + ": " + exception.getMessage());
            return -1;
        }
    }
}
