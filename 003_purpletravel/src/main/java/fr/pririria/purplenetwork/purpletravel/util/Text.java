package fr.pririria.purplenetwork.purpletravel.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Text helpers: legacy {@code &} colours, {@code %KEY%} placeholders, coordinates and names.
 */
public final class Text {

    /** The same characters and length the importer cleans names to; '.' separates owner and home. */
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_-]{1,16}");

    private Text() {
    }

    public static Component legacy(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text == null ? "" : text);
    }

    /** Replaces each {@code %KEY%} of the map; a null value is written as an empty string. */
    public static String apply(String template, Map<String, String> placeholders) {
        if (template == null || placeholders == null) return template;
        String out = template;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            out = out.replace("%" + entry.getKey() + "%", entry.getValue() == null ? "" : entry.getValue());
        }
        return out;
    }

    /** A mutable map from key/value pairs. */
    public static Map<String, String> ph(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    public static String coord(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    public static boolean isValidName(String name) {
        return name != null && VALID_NAME.matcher(name).matches();
    }
}
