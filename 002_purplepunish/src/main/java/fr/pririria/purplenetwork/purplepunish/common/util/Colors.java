package fr.pririria.purplenetwork.purplepunish.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Colour codes: {@code &} codes and {@code <#RRGGBB>} tags become section-sign codes
 * ({@code §x§R§R§G§G§B§B} for hex), and every form can be stripped.
 */
public final class Colors {

    private static final Pattern HEX_TAG = Pattern.compile("<#([0-9a-fA-F]{6})>");
    private static final Pattern AMPERSAND = Pattern.compile("&([0-9a-fk-orA-FK-ORxX])");
    private static final Pattern CODES = Pattern.compile("<#[0-9a-fA-F]{6}>|[&§][0-9a-fk-orxA-FK-ORX]");

    private Colors() {
    }

    public static String colorize(String text) {
        if (text == null) return null;
        Matcher hex = HEX_TAG.matcher(text);
        StringBuilder out = new StringBuilder();
        while (hex.find()) {
            StringBuilder code = new StringBuilder("§x");
            for (char c : hex.group(1).toCharArray()) code.append('§').append(c);
            hex.appendReplacement(out, Matcher.quoteReplacement(code.toString()));
        }
        hex.appendTail(out);
        Matcher amp = AMPERSAND.matcher(out.toString());
        StringBuilder result = new StringBuilder();
        while (amp.find()) {
            amp.appendReplacement(result, "§" + Character.toLowerCase(amp.group(1).charAt(0)));
        }
        amp.appendTail(result);
        return result.toString();
    }

    public static String stripColor(String text) {
        // The §x of a hex colour and its six digit codes are all matched as single codes.
        return text == null ? null : CODES.matcher(text).replaceAll("");
    }
}
