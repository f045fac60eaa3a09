/*
 * Turns the action-settings section into an immutable record of censor, notification, webhook and
 * log-file settings, falling back to fixed defaults when the section or a key is absent.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.config;

import org.bukkit.configuration.ConfigurationSection;

/** How blocked messages are handled and how moderators are (optionally) notified about them. */
public record ActionsConfig(
        String censorReplacement,
        boolean censorMaskMatchedOnly,
        String notifyPermission,
        String webhookUrl,
        String webhookUsername,
        String webhookAvatarUrl,
        String logFile
) {

    public static ActionsConfig from(ConfigurationSection section) {
        // A missing section yields the same values an empty section would, since each default here
        // matches the per-key default below.
        if (section == null) {
            return new ActionsConfig("****", true, "purpleautomoderation.review", "",
                    "PurpleAutoModeration", "", "logs/moderation.log");
        }
        return new ActionsConfig(
                section.getString("censor.replacement", "****"),
                section.getBoolean("censor.mask-matched-only", true),
                section.getString("notify.permission", "purpleautomoderation.review"),
                section.getString("webhook.url", ""),
                section.getString("webhook.username", "PurpleAutoModeration"),
                section.getString("webhook.avatar-url", ""),
                section.getString("log.file", "logs/moderation.log")
        );
    }

    /** @return Whether a webhook URL is configured. */
    public boolean hasWebhook() {
        // A URL made only of whitespace counts as unset, so stray spaces in the config do not turn
        // the webhook on.
        return webhookUrl != null && !webhookUrl.isBlank();
    }
}
