/*
 * Reads the anti-spam section into a record of cooldown, similarity, duplicate-window,
 * repeated-character and bypass settings; the feature stays off unless enabled is set.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.config;

import org.bukkit.configuration.ConfigurationSection;

/** Anti-spam heuristics settings. */
public record SpamConfig(
        boolean enabled,
        long cooldownMs,
        double blockedSimilarity,
        long duplicateResetMs,
        int maxRepeatedChars,
        String bypassPermission
) {

    public static SpamConfig from(ConfigurationSection section) {
        if (section == null) {
            return new SpamConfig(false, 1500L, 0.85D, 15000L, 4,
                    "purpleautomoderation.bypass.spam");
        }
        // duplicate-reset-seconds is converted to milliseconds, so 15 becomes 15000, matching the
        // record's Ms field and the missing-section default.
        return new SpamConfig(
                section.getBoolean("enabled", false),
                section.getLong("cooldown-ms", 1500L),
                section.getDouble("blocked-similarity", 0.85D),
                section.getLong("duplicate-reset-seconds", 15L) * 1000L,
                section.getInt("max-repeated-chars", 4),
                section.getString("bypass-permission", "purpleautomoderation.bypass.spam")
        );
    }
}
