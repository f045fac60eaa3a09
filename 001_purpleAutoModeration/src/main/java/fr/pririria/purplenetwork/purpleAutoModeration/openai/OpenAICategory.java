package fr.pririria.purplenetwork.purpleAutoModeration.openai;

import java.util.Locale;

/**
 * The category flags returned by OpenAI's text-moderation model.
 *
 * <p>API response keys use {@code /} separators (e.g. {@code harassment/threatening}); the matching
 * config keys use {@code _} (e.g. {@code harassment_threatening}). Use {@link #fromApiKey(String)}
 * for API score keys and {@link #fromConfigKey(String)} for detection-threshold keys.</p>
 */
public enum OpenAICategory {

    HARASSMENT("harassment"),
    HARASSMENT_THREATENING("harassment/threatening"),
    HATE("hate"),
    HATE_THREATENING("hate/threatening"),
    ILLICIT("illicit"),
    ILLICIT_VIOLENT("illicit/violent"),
    SELF_HARM("self-harm"),
    SELF_HARM_INTENT("self-harm/intent"),
    SELF_HARM_INSTRUCTIONS("self-harm/instructions"),
    SEXUAL("sexual"),
    SEXUAL_MINORS("sexual/minors"),
    VIOLENCE("violence"),
    VIOLENCE_GRAPHIC("violence/graphic");

    private final String apiKey;

    OpenAICategory(String apiKey) {
        this.apiKey = apiKey;
    }

    /** The category key exactly as OpenAI returns it in {@code category_scores}. */
    public String apiKey() {
        return apiKey;
    }

    /** Resolves a category from an OpenAI API key, case-insensitively; returns {@code null} if unknown. */
    public static OpenAICategory fromApiKey(String apiKey) {
        if (apiKey == null) {
            return null;
        }
        for (OpenAICategory c : values()) {
            if (c.apiKey.equalsIgnoreCase(apiKey)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Resolves a category from a config threshold key, tolerant of {@code _} vs {@code /} vs
     * {@code -} and of case, e.g. {@code harassment_threatening} or {@code self-harm/intent}.
     * Returns {@code null} if unknown.
     */
    public static OpenAICategory fromConfigKey(String configKey) {
        if (configKey == null) {
            return null;
        }
        String wanted = canonical(configKey);
        for (OpenAICategory c : values()) {
            if (canonical(c.name()).equals(wanted) || canonical(c.apiKey).equals(wanted)) {
                return c;
            }
        }
        return null;
    }

    private static String canonical(String s) {
        return s.toLowerCase(Locale.ROOT).replace('/', '_').replace('-', '_');
    }
}
