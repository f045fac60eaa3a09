/*
 * Reads the moderation-API section into an immutable record of connection settings, per-category
 * score thresholds, the actions to apply on a hit, and limits for holding, fail-open, request
 * rate, message length and caching. Thresholds go into an EnumMap keyed by category, and only
 * categories listed in the config end up in it, so threshold returns null for the rest.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.config;

import fr.pririria.purplenetwork.purpleAutoModeration.moderation.RuleActions;
import fr.pririria.purplenetwork.purpleAutoModeration.openai.OpenAICategory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/** Configuration of the OpenAI Moderation API integration. */
public record OpenAIConfig(
        boolean enabled,
        String apiKey,
        String model,
        String endpoint,
        Map<OpenAICategory, Double> thresholds,
        RuleActions actions,
        boolean holdMessages,
        boolean failOpen,
        int requestTimeoutMs,
        int maxRequestsPerMinute,
        int maxMessageLength,
        boolean cacheEnabled,
        int cacheMaxSize,
        int cacheTtlSeconds
) {

    public static OpenAIConfig from(ConfigurationSection section, Logger log) {
        if (section == null) {
            // Without a section the integration is disabled and no category is monitored, because
            // the threshold map is empty.
            return new OpenAIConfig(false, "", "omni-moderation-latest",
                    "https://api.openai.com/v1/moderations", Collections.emptyMap(),
                    RuleActions.NONE, true, true, 5000, 60, 2000, true, 1000, 300);
        }
        Map<OpenAICategory, Double> thresholds = new EnumMap<>(OpenAICategory.class);
        ConfigurationSection thr = section.getConfigurationSection("thresholds");
        if (thr != null) {
            for (String key : thr.getKeys(false)) {
                // Config keys are mapped to categories by the enum's own lookup; a null result
                // means the key is unknown, and that key is logged and skipped.
                OpenAICategory cat = OpenAICategory.fromConfigKey(key);
                if (cat == null) {
                    log.warning("[config] Unknown OpenAI category '" + key + "' in openai.thresholds - ignored.");
                    continue;
                }
                double value = thr.getDouble(key, 1.0D);
                // Out-of-range values are clamped rather than rejected, e.g. 1.4 becomes 1.0 and
                // -0.2 becomes 0.0, with a warning that shows the original value.
                if (value < 0.0D || value > 1.0D) {
                    log.warning("[config] Threshold for '" + key + "' must be 0.0-1.0; clamping " + value + ".");
                    value = Math.max(0.0D, Math.min(1.0D, value));
                }
                thresholds.put(cat, value);
            }
        }
        // The remaining settings are taken as read without range checks; only the thresholds above
        // are validated.
        return new OpenAIConfig(
                section.getBoolean("enabled", false),
                section.getString("api-key", ""),
                section.getString("model", "omni-moderation-latest"),
                section.getString("endpoint", "https://api.openai.com/v1/moderations"),
                Collections.unmodifiableMap(thresholds),
                ConfigUtils.parseRuleActions(section.getConfigurationSection("actions")),
                section.getBoolean("hold-messages-for-analysis", true),
                section.getBoolean("fail-open", true),
                section.getInt("request-timeout-ms", 5000),
                section.getInt("rate-limit.max-requests-per-minute", 60),
                section.getInt("max-message-length", 2000),
                section.getBoolean("cache.enabled", true),
                section.getInt("cache.max-size", 1000),
                section.getInt("cache.ttl-seconds", 300)
        );
    }

    /** @return The configured threshold for a category, or {@code null} if that category is not monitored. */
    public Double threshold(OpenAICategory category) {
        // A null result, rather than zero, separates a category that is not monitored from one
        // whose threshold is 0.0.
        return thresholds.get(category);
    }
}
