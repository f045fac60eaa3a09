/*
 * Reads the offline filter section: blocked words normalized to trimmed lower case, regex strings
 * compiled once into Patterns, a whole-word flag, and the actions to take on a match.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.config;

import fr.pririria.purplenetwork.purpleAutoModeration.moderation.RuleActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.configuration.ConfigurationSection;

/** Local, offline word/regex filter configuration. */
public record WordFilterConfig(
        boolean enabled,
        List<String> blockedWords,
        List<Pattern> regexPatterns,
        boolean matchWholeWord,
        RuleActions actions
) {

    public static WordFilterConfig from(ConfigurationSection section, Logger log) {
        if (section == null) {
            return new WordFilterConfig(false, Collections.emptyList(), Collections.emptyList(),
                    true, RuleActions.NONE);
        }
        List<Pattern> patterns = new ArrayList<>();
        // Patterns are compiled here so that an invalid one is reported at load time; blank
        // entries are skipped.
        for (String raw : section.getStringList("regex")) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            // A bad pattern is logged with the parser's message and dropped, and the remaining
            // patterns still load.
            try {
                // Patterns are compiled without flags, so case sensitivity depends on each
                // pattern, whereas blocked words are always lower-cased.
                patterns.add(Pattern.compile(raw));
            } catch (PatternSyntaxException ex) {
                log.warning("[config] Invalid regex in word-filter.regex: '" + raw + "' - "
                        + ex.getMessage());
            }
        }
        return new WordFilterConfig(
                section.getBoolean("enabled", false),
                ConfigUtils.normalizeLower(section.getStringList("blocked-words")),
                Collections.unmodifiableList(patterns),
                section.getBoolean("match-whole-word", true),
                ConfigUtils.parseRuleActions(section.getConfigurationSection("actions"))
        );
    }
}
