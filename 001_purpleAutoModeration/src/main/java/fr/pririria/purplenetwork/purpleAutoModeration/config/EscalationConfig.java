/*
 * Builds the escalation settings: a sorted map from violation count to command list, read from
 * integer keys under violations, plus an enabled flag and a reset window. Lookups pick the nearest
 * configured level at or below a count.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.config;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/** Repeated-violation punishments: which commands run at which violation count. */
public record EscalationConfig(boolean enabled, long resetAfterMinutes,
                               NavigableMap<Integer, List<String>> levels) {

    public static EscalationConfig from(ConfigurationSection section, Logger log) {
        if (section == null) {
            // A missing section disables escalation with no levels, so commandsFor returns an
            // empty list for every count.
            return new EscalationConfig(false, 0L, Collections.emptyNavigableMap());
        }
        NavigableMap<Integer, List<String>> levels = new TreeMap<>();
        ConfigurationSection violations = section.getConfigurationSection("violations");
        if (violations != null) {
            for (String key : violations.getKeys(false)) {
                int level;
                try {
                    // Keys are trimmed before parsing, so " 3 " works; a non-integer key is logged
                    // and skipped rather than failing the whole load.
                    level = Integer.parseInt(key.trim());
                } catch (NumberFormatException ex) {
                    log.warning("[config] escalation.violations key '" + key + "' is not an integer - ignored.");
                    continue;
                }
                List<String> commands = violations.getStringList(key);
                levels.put(level, Collections.unmodifiableList(commands));
            }
        }
        // Negative reset-after-minutes values are clamped to zero, and the level map is wrapped
        // read-only.
        return new EscalationConfig(
                section.getBoolean("enabled", false),
                Math.max(0L, section.getLong("reset-after-minutes", 0L)),
                Collections.unmodifiableNavigableMap(levels)
        );
    }

    /** @return The commands bound to the highest configured level not exceeding {@code violationCount}. */
    public List<String> commandsFor(int violationCount) {
        // With levels 1 and 3 configured, a count of 2 gets level 1's commands, 5 gets level 3's,
        // and 0 gets nothing.
        Map.Entry<Integer, List<String>> entry = levels.floorEntry(violationCount);
        return entry == null ? Collections.emptyList() : entry.getValue();
    }
}
