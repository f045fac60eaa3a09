package fr.pririria.purplenetwork.purpleAutoModeration.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Keeps a shipped resource compatible with new plugin versions without losing the server owner's edits.
 *
 * <p>The bundled resource declares a {@link #VERSION_KEY}. When the installed copy carries an
 * older version number, or lacks some of the bundled keys, its current values are kept as-is and only
 * the missing keys are added - together with their comments. A backup of the previous file is written
 * first ({@code <name>.v<n>.bak}).
 */
public final class ResourceUpdater {

    /** Top-level key carrying the schema version of a bundled/shipped resource. */
    public static final String VERSION_KEY = "config-version";

    private final Plugin plugin;
    private final Logger log;

    public ResourceUpdater(Plugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /**
     * Migrates {@code target} towards {@code resourcePath} when the latter's version is newer or keys are missing.
     *
     * @return {@code true} if the file was rewritten
     */
    public boolean update(String resourcePath, File target) {
        YamlConfiguration bundled = loadResource(resourcePath);
        // Without a bundled copy or an installed file there is nothing to merge into, so the file
        // is left alone.
        if (bundled == null || !target.exists()) {
            return false;
        }
        YamlConfiguration current = loadFile(target);
        if (current == null) {
            return false;
        }
        // The defaults differ on purpose. An installed file with no version key counts as version
        // 0 and is migrated once against a bundled file that also lacks one.
        int bundledVersion = bundled.getInt(VERSION_KEY, 1);
        int currentVersion = current.getInt(VERSION_KEY, 0);

        // The deep key list holds both sections and leaves in path form, for example "openai" and
        // "openai.model".
        List<String> bundledKeys = new ArrayList<>(bundled.getKeys(true));
        boolean missingKeys = false;
        for (String key : bundledKeys) {
            // Only leaf keys count as missing. A section is covered by its leaves, so an empty
            // bundled section is never added.
            if (!bundled.isConfigurationSection(key) && !current.contains(key)) {
                missingKeys = true;
                break;
            }
        }
        // Already up to date: nothing to migrate.
        if (currentVersion >= bundledVersion && !missingKeys) {
            return false;
        }

        // The backup is taken before anything changes. A failed backup is only logged and the
        // update goes on.
        backup(target, currentVersion);

        int added = 0;
        for (String key : bundledKeys) {
            if (bundled.isConfigurationSection(key) || current.contains(key)) {
                continue;
            }
            // Existing values are never overwritten. Setting a dotted path also creates any parent
            // sections it needs.
            current.set(key, bundled.get(key));
            added++;
        }
        // The file always ends up with the bundled number, even when the installed number was
        // higher.
        current.set(VERSION_KEY, bundledVersion);
        // Comments are copied after the values so every key they attach to already exists. Bundled
        // comments replace installed ones on the same key.
        copyComments(bundled, current, bundledKeys);

        try {
            current.save(target);
        } catch (IOException e) {
            log.log(Level.SEVERE, "Failed to save the updated " + target.getName() + ".", e);
            // On a failed save the file on disk is unchanged and the backup is still present.
            return false;
        }
        log.info("Updated " + target.getName() + " (v" + currentVersion + " -> v" + bundledVersion + ", "
                + added + " new key(s)); a backup of the old file was saved.");
        return true;
    }

    /** Copies the bundled header, then re-attaches the bundled comments to every key of the merged file. */
    private void copyComments(YamlConfiguration bundled, YamlConfiguration current, List<String> keys) {
        // Any error while copying comments is swallowed so that it can never block saving the
        // merged values.
        try {
            current.options().setHeader(bundled.options().getHeader());
        } catch (Throwable ignored) {
            // Comments are best-effort.
        }
        for (String key : keys) {
            try {
                List<String> block = bundled.getComments(key);
                if (!block.isEmpty()) {
                    current.setComments(key, block);
                }
                List<String> inline = bundled.getInlineComments(key);
                if (!inline.isEmpty()) {
                    current.setInlineComments(key, inline);
                }
            } catch (Throwable ignored) {
                // See above: comments are best-effort.
            }
        }
    }

    /** Copies the pre-update file aside so the migration can be rolled back by hand. */
    private void backup(File target, int version) {
        // The backup sits next to the target, for example config.yml.v2.bak. A later run from the
        // same version overwrites it.
        File backup = new File(target.getParentFile(), target.getName() + ".v" + version + ".bak");
        try {
            Files.copy(target.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.warning("Could not back up " + target.getName() + " before updating: " + e.getMessage());
        }
    }

    /** Parses a bundled jar resource, keeping its comments. */
    private YamlConfiguration loadResource(String resourcePath) {
        InputStream in = plugin.getResource(resourcePath);
        if (in == null) {
            return null;
        }
        YamlConfiguration cfg = new YamlConfiguration();
        // Comment parsing must be on, or getComments would return nothing to copy.
        cfg.options().parseComments(true);
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            cfg.load(reader);
            return cfg;
        } catch (IOException | InvalidConfigurationException e) {
            log.log(Level.WARNING, "Could not read bundled resource '" + resourcePath + "'.", e);
            return null;
        }
    }

    /** Parses the installed file, keeping its comments so they survive a merge. */
    private YamlConfiguration loadFile(File file) {
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.options().parseComments(true);
        // The file is read as UTF-8 whatever the platform default is, and the reader is closed by
        // try-with-resources.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            cfg.load(reader);
            return cfg;
        } catch (IOException | InvalidConfigurationException e) {
            log.log(Level.WARNING, "Could not read '" + file.getName() + "' for updating.", e);
            return null;
        }
    }
}
