package fr.pririria.purplenetwork.purpleAutoModeration.util;

import java.util.Map;

import org.bukkit.ChatColor;

/**
 * Small text helpers shared across the plugin.
 */
public final class Text {

    private Text() {
    }

    /**
     * Translates {@code &} colour / style codes into section-sign codes for Minecraft rendering.
     */
    public static String color(String legacy) {
        return legacy == null ? "" : ChatColor.translateAlternateColorCodes('&', legacy);
    }

    /**
     * Strips all colour codes, yielding plain text.
     */
    public static String strip(String legacy) {
        // Colours are translated first so that & codes are stripped as well as section-sign codes.
        return legacy == null ? "" : ChatColor.stripColor(color(legacy));
    }

    /**
     * Replaces {@code {key}} placeholders in {@code template} with the matching
     * value from {@code placeholders}. Keys without a placeholder are ignored;
     * missing keys leave the placeholder untouched.
     */
    public static String fill(String template, Map<String, ?> placeholders) {
        if (template == null || template.isEmpty() || placeholders == null || placeholders.isEmpty()) {
            // A null template becomes "". With no placeholders the template is returned unchanged.
            return template == null ? "" : template;
        }
        String out = template;
        for (Map.Entry<String, ?> e : placeholders.entrySet()) {
            // Entries apply in map order. If a value contains another {key}, a later entry can
            // replace that text too.
            out = out.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
        }
        return out;
    }

    /**
     * Truncates {@code input} to {@code max} characters, appending an ellipsis
     * if it was cut. Safe against {@code null}.
     */
    public static String truncate(String input, int max) {
        if (input == null) return "";
        if (input.length() <= max) return input;
        // The ellipsis counts toward max. Example: "abcdef" with max 4 gives "abc…". A max of 0 or
        // less on non-empty input gives "…" alone.
        return input.substring(0, Math.max(0, max - 1)) + "\u2026";
    }
}
