/*
 * Loads the message file for one language, looks up texts by dotted path, colorizes them and fills
 * %KEY% placeholders. Every lookup goes through raw, which falls back to the path itself, so
 * callers always get a string. punishmentPlaceholders turns a Punishment into the key/value map
 * that format consumes, taking display words for the console, permanent and expired cases from the
 * same file. reload re-reads the file, while the date formatter stays fixed from construction.
 */
package fr.pririria.purplenetwork.purplepunish.common.config;

import fr.pririria.purplenetwork.purplepunish.common.model.Punishment;
import fr.pririria.purplenetwork.purplepunish.common.util.Colors;
import fr.pririria.purplenetwork.purplepunish.common.util.TimeUtil;

import java.io.File;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Gestionnaire de messages : charge messages_XX.yml (selon la langue
 * choisie), applique les couleurs et résout les placeholders.
 */
public final class MessageManager {

    /**
     * Backing store for every lookup, so a reload changes every later result.
     */
    private final ConfigManager config;
    /**
     * The zone is required: formatting an Instant with a pattern that has year and hour fields
     * fails without one.
     */
    private final DateTimeFormatter dateFormatter;

    /**
     * The language code is lower-cased into the file name, so "FR" and "fr" both select
     * messages_fr.yml. The file is loaded here, so lookups work right after construction.
     */
    public MessageManager(File dataFolder, String language, Logger logger) {
        // messages_fr.yml, messages_en.yml, etc.
        String fileName = "messages_" + language.toLowerCase() + ".yml";
        String resourceName = "messages_" + language.toLowerCase() + ".yml";
        File file = new File(dataFolder, fileName);
        this.config = new ConfigManager(file, resourceName, logger);
        this.config.load();
        // Format de date fixe, dans le fuseau de la machine serveur.
        this.dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    }

    public void reload() {
        config.reload();
    }

    /**
     * The long literal is only the fallback for a missing "prefix" key. A configured value goes
     * through colorize like any message.
     */
    public String prefix() {
        return Colors.colorize(config.getString("prefix",
                "\u00a7x\u00a7A\u00a76\u00a78\u00a74\u00a7F\u00a7F\u00a7l\u1d18\u00a7x\u00a7A\u00a79\u00a78\u00a78\u00a7F\u00a7F\u00a7l\u1d1c\u00a7x\u00a7A\u00a7B\u00a78\u00a7D\u00a7F\u00a7F\u00a7l\u0280\u00a7x\u00a7A\u00a7E\u00a79\u00a71\u00a7F\u00a7F\u00a7l\u1d18\u00a7x\u00a7B\u00a71\u00a79\u00a75\u00a7F\u00a7F\u00a7l\u029f\u00a7x\u00a7B\u00a74\u00a79\u00a7A\u00a7F\u00a7F\u00a7l\u1d07\u00a7x\u00a7B\u00a76\u00a79\u00a7E\u00a7F\u00a7F\u00a7l\u1d18\u00a7x\u00a7B\u00a79\u00a7A\u00a73\u00a7F\u00a7F\u00a7l\u1d1c\u00a7x\u00a7B\u00a7C\u00a7A\u00a77\u00a7F\u00a7F\u00a7l\u0274\u00a7x\u00a7B\u00a7F\u00a7A\u00a7B\u00a7F\u00a7F\u00a7l\u026a\u00a7x\u00a7C\u00a71\u00a7B\u00a70\u00a7F\u00a7F\u00a7l\ua731\u00a7x\u00a7C\u00a74\u00a7B\u00a74\u00a7F\u00a7F\u00a7l\u029c \u00a77\u00bb "));
    }

    /**
     * Uncolored text. The path is also the default, so a missing key prints its own path, such as
     * "formatting.console-display", instead of null, which keeps gaps in a translation visible.
     */
    public String raw(String path) {
        return config.getString(path, path);
    }

    /** Retourne un message avec le prefixe et les couleurs appliquees. */
    public String get(String path) {
        // Placeholders are not filled here; templates with %KEY% tokens go through
        // formatWithPrefix.
        return Colors.colorize(prefix() + raw(path));
    }

    /** Retourne un message sans prefixe. */
    public String getNoPrefix(String path) {
        return Colors.colorize(raw(path));
    }

    public List<String> getList(String path) {
        List<String> list = config.getStringList(path);
        List<String> out = new ArrayList<>(list.size());
        for (String s : list) out.add(Colors.colorize(s));
        return out;
    }

    /**
     * Remplace les placeholders de la forme %KEY% par leur valeur dans
     * un texte, puis applique les couleurs.
     * Exemple: format("Salut %PLAYER%", Map.of("PLAYER", "Steve"))
     */
    public String format(String template, Map<String, String> placeholders) {
        // A null template gives an empty string rather than "null".
        if (template == null) return "";
        String s = template;
        if (placeholders != null) {
            // Keys are replaced in the map's iteration order over the growing string. A null value
            // removes the token, and a token with no entry stays literal. For example, "Salut
            // %PLAYER%" with PLAYER mapped to null gives "Salut ".
            for (Map.Entry<String, String> e : placeholders.entrySet()) {
                s = s.replace("%" + e.getKey() + "%", e.getValue() == null ? "" : e.getValue());
            }
        }
        return Colors.colorize(s);
    }

    /** Comme format() mais ajoute aussi le prefixe. */
    public String formatWithPrefix(String template, Map<String, String> placeholders) {
        // The prefix is colorized on its own and never goes through placeholder replacement, so a
        // %KEY% inside the configured prefix stays literal.
        return Colors.colorize(prefix()) + format(template, placeholders);
    }

    /** Construit la Map des placeholders liés à une sanction. */
    public Map<String, String> punishmentPlaceholders(Punishment p) {
        // LinkedHashMap keeps insertion order, which is the order format replaces tokens in. A
        // null punishment gives an empty map, so every token stays as written.
        Map<String, String> map = new LinkedHashMap<>();
        if (p == null) return map;

        map.put("ID", String.valueOf(p.getId()));
        map.put("TYPE", typeDisplay(p));
        map.put("TYPE_VERB", typeVerbDisplay(p));
        // Missing names fall back to configured words: the unknown-player text for the victim and
        // the console label for operator and revoker. Missing operator and revoker ids become
        // empty strings.
        map.put("VICTIM", p.getTargetName() == null ? raw("formatting.victim-display.player-name-unknown") : p.getTargetName());
        map.put("VICTIM_ID", String.valueOf(p.getTargetUuid()));
        map.put("OPERATOR", p.getOperatorName() == null ? consoleDisplay() : p.getOperatorName());
        map.put("OPERATOR_ID", p.getOperatorUuid() == null ? "" : p.getOperatorUuid().toString());
        map.put("UNOPERATOR", p.getRevokerName() == null ? consoleDisplay() : p.getRevokerName());
        map.put("UNOPERATOR_ID", p.getRevokerUuid() == null ? "" : p.getRevokerUuid().toString());
        // The reason may be null here; format turns a null value into an empty string.
        map.put("REASON", p.getReason());
        map.put("START_DATE", dateFormatter.format(p.getStartDate()));
        // Permanent punishments take fixed words for duration, end date and remaining time, so
        // TimeUtil and the formatter only see finite punishments.
        map.put("DURATION", p.isPermanent()
                ? raw("formatting.permanent-display.duration")
                : TimeUtil.formatSimple(p.getDurationMillis()));
        map.put("END_DATE", p.isPermanent()
                ? raw("formatting.permanent-display.absolute")
                : dateFormatter.format(p.getEndDate()));
        // Three cases: permanent gives the relative permanent word, expired gives the
        // no-time-remaining word, otherwise formatRemaining of the remaining millis. The _SIMPLE
        // entry below differs only by using formatSimple.
        map.put("TIME_REMAINING", p.isPermanent()
                ? raw("formatting.permanent-display.relative")
                : (p.hasExpired() ? raw("formatting.no-time-remaining-display") : TimeUtil.formatRemaining(p.getRemainingMillis())));
        map.put("TIME_REMAINING_SIMPLE", p.isPermanent()
                ? raw("formatting.permanent-display.relative")
                : (p.hasExpired() ? raw("formatting.no-time-remaining-display") : TimeUtil.formatSimple(p.getRemainingMillis())));
        map.put("HAS_EXPIRED", p.hasExpired()
                ? raw("formatting.punishment-expired-display.expired")
                : raw("formatting.punishment-expired-display.not-expired"));
        return map;
    }

    public String consoleDisplay() {
        return raw("formatting.console-display");
    }

    public String typeDisplay(Punishment p) {
        // The key uses the enum constant name unchanged, so a constant BAN reads
        // formatting.punishment-type-display.BAN; keys in the file must match that case.
        return raw("formatting.punishment-type-display." + p.getType().name());
    }

    public String typeVerbDisplay(Punishment p) {
        return raw("formatting.punishment-type-verb-display." + p.getType().name());
    }

    /** Retourne une liste coloree, meme si la valeur est une simple chaine. */
    public List<String> getListSafe(String path) {
        // Accepts a list or a single value. Missing gives an empty immutable list, a list goes
        // through getList, and anything else becomes a one-element list of its colorized toString.
        Object raw = config.getRaw(path);
        if (raw == null) return Collections.emptyList();
        if (raw instanceof List) return getList(path);
        return List.of(Colors.colorize(raw.toString()));
    }
}
