// Stand-in for the Bukkit/Paper server (host part), not the real server.
package standin.bukkit;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


/**
 * Permissions declared in plugin.yml, with their default (true, false, op, not op) and children.
 * A player has a node set for them (true or false), else what the defaults grant, else, for a
 * node nobody declared, op.
 */
final class Permissions {
    private record Declared(String defaultValue, Map<String, Boolean> children) {
        boolean grants(boolean op) {
            return switch (defaultValue) {
                case "true" -> true;
                case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> op;
                case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> !op;
                default -> false;
            };
        }
    }

    private final Map<String, Declared> declared = new ConcurrentHashMap<>();

    /** Reads a plugin.yml {@code permissions:} map. */
    void declare(Map<String, Object> section, String pluginDefault) {
        for (Map.Entry<String, Object> e : section.entrySet()) {
            Map<String, Object> p = StandInServer.map(e.getValue());
            String def = String.valueOf(p.getOrDefault("default", pluginDefault));
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (p.get("children") instanceof Map<?, ?> c) {
                c.forEach((k, v) -> children.put(String.valueOf(k).toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(v)));
            } else {
                StandInServer.strings(p.get("children")).forEach(child -> children.put(child.toLowerCase(Locale.ROOT), true));
            }
            declared.put(e.getKey().toLowerCase(Locale.ROOT), new Declared(def.toLowerCase(Locale.ROOT).replace(" ", ""), children));
        }
    }

    /** Every node in effect for a player: declared defaults that apply, then the player's own nodes. */
    Map<String, Boolean> effective(PlayerData data) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map.Entry<String, Declared> e : declared.entrySet()) {
            if (e.getValue().grants(data.op)) {
                grant(result, e.getKey(), true, 0);
            }
        }
        for (Map.Entry<String, Boolean> e : data.nodes.entrySet()) {
            grant(result, e.getKey(), e.getValue(), 0);
        }
        return result;
    }

    private void grant(Map<String, Boolean> result, String node, boolean value, int depth) {
        result.put(node, value);
        Declared d = declared.get(node);
        if (d != null && depth < 16) {
            for (Map.Entry<String, Boolean> child : d.children.entrySet()) {
                grant(result, child.getKey(), child.getValue() == value, depth + 1);
            }
        }
    }

    boolean has(PlayerData data, String node) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean value = effective(data).get(key);
        if (value != null) {
            return value;
        }
        return !declared.containsKey(key) && data.op;
    }
}
