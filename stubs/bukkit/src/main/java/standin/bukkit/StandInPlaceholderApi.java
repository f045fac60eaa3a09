// Stand-in for the PlaceholderAPI plug-in, not the real one.
package standin.bukkit;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in named PlaceholderAPI: holds the registered expansions and resolves {@code %identifier_params%}. */
public final class StandInPlaceholderApi extends JavaPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** Called by {@link PlaceholderExpansion#register()}; false when the identifier is taken. */
    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }

    /** {@code papi <name> <text>}: prints the text with its placeholders resolved for that player. */
    void directive(StandInServer server, String name, String text) {
        OfflinePlayer player = server.getOfflinePlayer(name);
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = expansions.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        server.print("[papi] " + out);
    }
}
