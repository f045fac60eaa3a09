package fr.pririria.purplenetwork.purplepunish.common.util;

/**
 * Adapte un texte à l'écriture du client Bedrock (Geyser/Floodgate).
 *
 * <p>Ce que ce traducteur fait, ligne par ligne :</p>
 * <ol>
 *   <li><b>Compression hex → legacy :</b> {@code §x§f§f§0§0§0§0} → {@code §c}. Chaque couleur RGB
 *       est ramenée au code 16-couleurs le plus proche.</li>
 *   <li><b>Reconstruction du barré :</b> dans un segment barré ({@code §m} jusqu'au prochain code
 *       de couleur ou {@code §r}), chaque espace est remplacé par {@link #SEPARATOR_CHAR}, au plus
 *       40 par segment, et le code {@code §m} lui-même est retiré.</li>
 *   <li><b>Retrait des styles non supportés :</b> les codes obfusqué ({@code §k}), barré
 *       ({@code §m}) et souligné ({@code §n}) sont supprimés.</li>
 *   <li><b>ASCIIfication :</b> {@code « → <<, … → ..., ᴀ → A ...} Les caractères cosmétiques
 *       usuels sont traduits vers des équivalents ASCII, le Latin-1 est conservé, tout le reste
 *       hors Latin-1 est simplement retiré.</li>
 * </ol>
 *
 * <p>Stateless.</p>
 */
public final class BedrockText {

    /** Teintes approximatives (en degrés) des 6 familles de couleurs hors gris du palette MC. */
    private static final float[] FAMILY_HUE = {0f, 50f, 120f, 180f, 240f, 300f};

    /** Code « foncé » par famille : rouge, or, vert, aqua, bleu, violet. */
    private static final char[] FAMILY_DARK = {'4', '6', '2', '3', '1', '5'};

    /** Code « clair » par famille. */
    private static final char[] FAMILY_LIGHT = {'c', 'e', 'a', 'b', '9', 'd'};

    /** Caractère de la ligne continue de barré. */
    private static final char SEPARATOR_CHAR = '-';

    private BedrockText() {
    }

    /**
     * Adapte un texte complet (lignes séparées par {@code \n}) au client Bedrock.
     *
     * @param input texte source en conventions modernes (§ hex OK), ou {@code null}/vide
     * @return texte prêt à l'emploi pour un Bedrock-joueur
     */
    public static String adapt(String input) {
        // Null and empty input are returned unchanged, so callers may pass null.
        if (input == null || input.isEmpty()) return input;
        StringBuilder out = new StringBuilder(input.length());
        // Each line is adapted on its own, so a strikethrough segment never runs past a newline.
        boolean first = true;
        for (String line : input.split("\n", -1)) {
            if (!first) out.append('\n');
            first = false;
            out.append(adaptLine(line));
        }
        return out.toString();
    }

    private static String adaptLine(String line) {
        // Order matters: hex colors are collapsed first so later steps see only single-character
        // codes, and separators are rebuilt before §m is stripped, since §m marks where the
        // segments start.
        String s = downsampleHex(line);
        s = rebuildSeparators(s);
        s = stripUnsupportedStyles(s);
        s = transliterate(s);
        return s;
    }

    /**
     * Convertit chaque séquence {@code §x§f§f§0§0§0§0} en le code legacy le plus proche du
     * point RGB, sur une échelle colorimétrique simple (luminosité/saturation/famille de teinte).
     */
    private static String downsampleHex(String input) {
        if (input.indexOf('§') < 0) return input;
        StringBuilder out = new StringBuilder(input.length());
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            // A hex color spans 14 chars, §x then six §-digit pairs at offsets i..i+13; the bound
            // check ensures i+13 exists. Anything malformed is copied through one char at a time.
            if (c == '§' && i + 13 < input.length() && (input.charAt(i + 1) == 'x' || input.charAt(i + 1) == 'X') && isHexSequence(input, i + 2)) {
                // Digits sit at the odd offsets 3..13. Example: §x§f§f§0§0§0§0 gives "ff0000".
                String hex = "" + input.charAt(i + 3) + input.charAt(i + 5) + input.charAt(i + 7) + input.charAt(i + 9) + input.charAt(i + 11) + input.charAt(i + 13);
                out.append('§').append(closestLegacy(hex));
                i += 14;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * Checks six pairs from p: a § at each even step, then a char Character.digit accepts in radix
     * 16.
     */
    private static boolean isHexSequence(String s, int p) {
        for (int k = 0; k < 6; k++) {
            int idx = p + k * 2;
            if (idx + 1 >= s.length()) return false;
            if (s.charAt(idx) != '§') return false;
            if (Character.digit(s.charAt(idx + 1), 16) < 0) return false;
        }
        return true;
    }

    private static char closestLegacy(String hex) {
        int rgb;
        try {
            rgb = Integer.parseInt(hex, 16);
        } catch (NumberFormatException ex) {
            // Unparseable digits fall back to white.
            return 'f';
        }
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        float v = max / 255f;
        // HSV value and saturation in 0..1; black (max 0) gets saturation 0.
        float s = max == 0 ? 0f : (max - min) / (float) max;

        // Peu saturé ou sombre : niveau de gris le plus proche de la palette.
        if (s < 0.25f || v < 0.25f) {
            // Example: 404040 has v≈0.25 and gives '8', 808080 has v≈0.50 and gives '7'. Dark
            // saturated colors (v < 0.25) can only reach '0' or '8'.
            if (v < 0.15f) return '0';
            if (v < 0.45f) return '8';
            if (v < 0.8f) return '7';
            return 'f';
        }

        float h = hue(r, g, b, max, min);
        int fam = 0;
        float best = Float.MAX_VALUE;
        // Nearest family by circular hue distance, so 350° is 10° from red. Ties keep the lower
        // index: 85° is 35° from both 50 and 120 and picks gold. FAMILY_HUE, FAMILY_DARK and
        // FAMILY_LIGHT share indices and must stay aligned.
        for (int f = 0; f < FAMILY_HUE.length; f++) {
            float d = Math.abs(h - FAMILY_HUE[f]);
            if (d > 180f) d = 360f - d;
            if (d < best) {
                best = d;
                fam = f;
            }
        }
        // Example: ff0000 has v=1 and gives 'c'; 800000 has v≈0.50 and gives '4'.
        return v >= 0.75f ? FAMILY_LIGHT[fam] : FAMILY_DARK[fam];
    }

    /**
     * HSV hue in degrees 0..360. Java's float % keeps the dividend's sign, so the red sector can
     * go negative: ff00ff gives -60, shifted to 300.
     */
    private static float hue(int r, int g, int b, int max, int min) {
        int d = max - min;
        if (d == 0) return 0f;
        float h;
        if (max == r) h = 60f * (((float) (g - b) / d) % 6f);
        else if (max == g) h = 60f * (((float) (b - r) / d) + 2f);
        else h = 60f * (((float) (r - g) / d) + 4f);
        return h < 0f ? h + 360f : h;
    }

    /**
     * Remplace les espaces des sections de texte barré ({@code §m} jusqu'au prochain code de
     * couleur ou {@code §r}) par une ligne continue de {@link #SEPARATOR_CHAR}, et retire le code
     * {@code §m} lui-même.
     */
    private static String rebuildSeparators(String line) {
        // Early exit only; the scan below finds every §m itself.
        int marker = indexOfCode(line, 'm');
        if (marker < 0) return line;
        StringBuilder out = new StringBuilder(line.length());
        boolean struck = false;
        int drawn = 0; // tirets écrits pour le segment barré courant
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A lone § at the end of the line has no code char and is copied as plain text.
            if (c == '§' && i + 1 < line.length()) {
                char code = Character.toLowerCase(line.charAt(i + 1));
                // §m is consumed, not copied, and does not reset the dash count: two §m with no
                // color code between them share one 40-dash cap.
                if (code == 'm') {
                    struck = true;
                    i++;
                    continue;
                }
                // Tout autre code de couleur / reset coupe le segment barré.
                if (code == 'r' || (code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                    struck = false;
                    drawn = 0;
                }
                // Format codes such as §l, §n or §k leave the segment open and are copied with
                // their char.
                out.append(c).append(line.charAt(i + 1));
                i++;
                continue;
            }
            if (struck && c == ' ') {
                // Au plus 40 tirets par segment ; les espaces au-delà sont retirés.
                if (drawn < 40) {
                    out.append(SEPARATOR_CHAR);
                    drawn++;
                }
                continue; // l'espace original est remplacé
            }
            out.append(c);
        }
        return out.toString();
    }

    private static int indexOfCode(String line, char code) {
        for (int i = 0; i + 1 < line.length(); i++) {
            if (line.charAt(i) == '§' && Character.toLowerCase(line.charAt(i + 1)) == code) return i;
        }
        return -1;
    }

    /** Retire les codes obfusqué (§k), barré (§m) et souligné (§n). */
    private static String stripUnsupportedStyles(String line) {
        StringBuilder out = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '§' && i + 1 < line.length()) {
                char code = Character.toLowerCase(line.charAt(i + 1));
                // Matched case-insensitively; the whole two-char pair is dropped.
                if (code == 'k' || code == 'm' || code == 'n') {
                    i++;
                    continue;
                }
                out.append(c).append(line.charAt(i + 1));
                i++;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /** ASCIIfie ce que la police Bedrock ne sait pas dessiner ; garde tout l'ASCII et le § brut. */
    private static String transliterate(String input) {
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // ASCII never needs mapping and is kept as is.
            if (c < 0x80 || c == '§') {
                out.append(c);
                continue;
            }
            String repl = replacementFor(c);
            if (repl != null) {
                out.append(repl);
                continue;
            }
            // Characters above 0xff with no mapping are dropped, including both halves of a
            // surrogate pair, so emoji vanish whole.
            if (c <= 0xff) {
                out.append(c); // Latin-1 : conservé
            }
            // sinon : caractère retiré
        }
        return out.toString();
    }

    /**
     * Every replacement is pure ASCII, so transliterate never emits anything above Latin-1.
     */
    private static String replacementFor(char c) {
        return switch (c) {
            case '«' -> "<<";
            case '»' -> ">>";
            case '‹' -> "<";
            case '›' -> ">";
            case '…' -> "...";
            case '‘', '’' -> "'";
            case '“', '”' -> "\"";
            case '–', '—' -> "-";
            case '•' -> "*";
            case 'ɴ' -> "N";
            case 'ᴘ' -> "P";
            case 'ꜱ', '\u0455' -> "S";
            case 'ᴛ' -> "T";
            case 'ᴜ' -> "U";
            case 'ᴠ' -> "V";
            case 'ᴡ' -> "W";
            case 'ʏ' -> "Y";
            case 'ᴢ' -> "Z";
            case 'ᴀ' -> "A";
            case 'ʙ' -> "B";
            case 'ᴄ' -> "C";
            case 'ᴅ' -> "D";
            case 'ᴇ' -> "E";
            case 'ғ', '\ua730' -> "F";
            case 'ɢ' -> "G";
            case 'ʜ' -> "H";
            case 'ɪ' -> "I";
            case 'ᴊ' -> "J";
            case 'ᴋ' -> "K";
            case 'ʟ' -> "L";
            case 'ᴍ' -> "M";
            case 'ʀ' -> "R";
            case 'ᴏ' -> "O";
            case '\u01eb' -> "Q";
            default -> null;
        };
    }
}
