/*
 * Builds the storage settings from the storage section of config.yml, with a fixed default for
 * every key that is absent.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.config;

import fr.pririria.purplenetwork.purpleAutoModeration.storage.StorageType;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/** Where moderation data is kept: the backend and its connection settings. */
public record StorageConfig(
        StorageType type,
        String sqliteFile,
        String tablePrefix,
        String mysqlHost,
        int mysqlPort,
        String mysqlDatabase,
        String mysqlUsername,
        String mysqlPassword
) {

    /**
     * A missing section, or an unknown type, gives YAML storage; the other values keep their
     * defaults.
     */
    public static StorageConfig from(ConfigurationSection section) {
        // Without a section, the same values as the per-key fallbacks below are used, so a missing
        // section and an empty one give the same YAML settings.
        if (section == null) {
            return new StorageConfig(StorageType.YAML, "moderation.db", "pam_",
                    "localhost", 3306, "purpleautomoderation", "root", "");
        }
        return new StorageConfig(
                parseType(section.getString("type", "yaml")),
                section.getString("sqlite.file", "moderation.db"),
                section.getString("table-prefix", "pam_"),
                section.getString("mysql.host", "localhost"),
                section.getInt("mysql.port", 3306),
                section.getString("mysql.database", "purpleautomoderation"),
                section.getString("mysql.username", "root"),
                section.getString("mysql.password", "")
        );
    }

    private static StorageType parseType(String raw) {
        try {
            // Surrounding spaces and case are ignored, so " MySql " selects MYSQL. An unknown name
            // such as "postgres" falls back to YAML, and catching RuntimeException also covers a
            // null value.
            return StorageType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException e) {
            return StorageType.YAML;
        }
    }
}
