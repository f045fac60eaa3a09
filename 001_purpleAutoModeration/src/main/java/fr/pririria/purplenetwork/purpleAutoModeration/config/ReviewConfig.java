/*
 * Reads the review-system section into a record of moderator-presence, message-hiding, permission,
 * punish-command and storage-limit settings, with fixed defaults when the section is absent.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.config;

import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/** Behaviour of the review system (held messages, moderation staff). */
public record ReviewConfig(
        boolean requireOnlineModerator,
        boolean hideUntilReviewed,
        String permission,
        List<String> punishCommands,
        int maxStored
) {

    public static ReviewConfig from(ConfigurationSection section) {
        if (section == null) {
            // These defaults require an online moderator, leave messages visible before review,
            // and allow 500 stored entries with no punish commands.
            return new ReviewConfig(true, false, "purpleautomoderation.review", Collections.emptyList(), 500);
        }
        return new ReviewConfig(
                section.getBoolean("require-online-moderator", true),
                section.getBoolean("hide-message-until-reviewed", false),
                section.getString("permission", "purpleautomoderation.review"),
                Collections.unmodifiableList(section.getStringList("punish-commands")),
                section.getInt("max-stored", 500)
        );
    }
}
