package fr.pririria.purplenetwork.purplepunish.common.config;

import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;
import fr.pririria.purplenetwork.purplepunish.common.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Charge les raisons predefinies depuis la configuration (section "reasons").
 *
 * Format :
 *   reasons:
 *     ban:
 *       - text: "Triche / Hacks"   # ou simple chaine "Triche / Hacks"
 *         duration: "30d"          # optionnel, duree par defaut de la raison
 *
 * Si seul le texte est donne, la raison n'a pas de duree par defaut.
 */
public final class ReasonManager {

    /** Une raison predefinie, eventuellement associee a une duree par defaut. */
    public record ReasonEntry(String text, long defaultDurationMillis) {
        /**
         * -1 means no default duration. Zero or any negative parsed value also counts as none.
         */
        public boolean hasDefaultDuration() {
            return defaultDurationMillis > 0;
        }
    }

    private final ConfigManager config;

    public ReasonManager(ConfigManager config) {
        this.config = config;
    }

    public List<ReasonEntry> getReasons(PunishmentType type) {
        // The section is the lower-cased type name, for example "reasons.ban".
        Object raw = config.getRaw("reasons." + type.name().toLowerCase());
        // Anything other than a list, including a missing key or a single string, yields an empty
        // list.
        if (!(raw instanceof List<?> list)) return Collections.emptyList();

        List<ReasonEntry> out = new ArrayList<>(list.size());
        for (Object o : list) {
            // Entries may be plain strings or maps. Any other kind of entry is dropped, and so is
            // a map with no "text".
            if (o instanceof String s) {
                out.add(new ReasonEntry(s, -1));
            } else if (o instanceof Map<?, ?> map) {
                Object text = map.get("text");
                Object duration = map.get("duration");
                if (text == null) continue;
                // The parser's result is kept as is. A non-positive value leaves the reason
                // without a default duration.
                long ms = duration == null ? -1 : TimeUtil.parseDuration(duration.toString());
                out.add(new ReasonEntry(text.toString(), ms));
            }
        }
        return out;
    }

    /** Liste des seuls textes des raisons. */
    public List<String> getReasonNames(PunishmentType type) {
        List<ReasonEntry> entries = getReasons(type);
        List<String> out = new ArrayList<>(entries.size());
        for (ReasonEntry e : entries) out.add(e.text());
        return out;
    }
}
