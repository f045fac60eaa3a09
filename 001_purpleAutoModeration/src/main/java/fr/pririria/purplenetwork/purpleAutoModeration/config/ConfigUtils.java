/*
 * Static helpers used by the config records: one builds a RuleActions from a section of boolean
 * flags plus a command list, the other normalizes word lists so later matching can compare
 * lower-case text.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.config;

import fr.pririria.purplenetwork.purpleAutoModeration.moderation.RuleActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/** Small helpers shared by the per-module config records. */
final class ConfigUtils {

    private ConfigUtils() {
    }

    /** Reads a {@link RuleActions} block; missing sub-keys default to {@code false}. */
    static RuleActions parseRuleActions(ConfigurationSection section) {
        // A missing actions block means no action at all, returned as the shared NONE constant
        // rather than a new all-false instance.
        if (section == null) {
            return RuleActions.NONE;
        }
        return new RuleActions(
                section.getBoolean("delete-message", false),
                section.getBoolean("censor-message", false),
                section.getBoolean("notify-moderators", false),
                section.getBoolean("create-review", false),
                section.getBoolean("log-to-file", false),
                section.getBoolean("send-webhook", false),
                section.getBoolean("escalate", false),
                section.getBoolean("warn-player", false),
                section.getStringList("run-commands")
        );
    }

    /** @return The given strings trimmed, lower-cased and without empties. */
    static List<String> normalizeLower(List<String> raw) {
        List<String> out = new ArrayList<>();
        if (raw != null) {
            for (String s : raw) {
                if (s != null && !s.isBlank()) {
                    // Locale.ROOT keeps lower-casing independent of the server locale; for example
                    // "  BadWord " becomes "badword".
                    out.add(s.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        // The result is read-only, and a null input gives an empty list.
        return Collections.unmodifiableList(out);
    }
}
