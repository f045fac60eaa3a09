/*
 * Loads chat messages from a language YAML file in the plugin's lang folder and formats them for
 * sending. load copies the bundled en and fr files when they are absent, picks the configured
 * language or falls back to en, and runs the resource updater on that file. It then flattens every
 * leaf key into a string map and swaps that map in under a lock. Lookups replace %prefix%, fill
 * {name} placeholders from key/value pairs, apply color codes and split on newlines, so multi-line
 * entries go out as several lines, optionally framed by the separator line.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.lang;

import fr.pririria.purplenetwork.purpleAutoModeration.config.ResourceUpdater;
import fr.pririria.purplenetwork.purpleAutoModeration.util.Text;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class Messages {

    private static final List<String> BUNDLED = List.of("en", "fr");
    private static final String SEPARATOR_KEY = "separator";

    private final JavaPlugin plugin;
    private final File langFolder;
    private final Map<String, String> values = new HashMap<>();

    private volatile String prefix = "";
    private volatile String separator = "";
    private volatile String language = "en";

    public Messages(JavaPlugin plugin) {
        this.plugin = plugin;
        this.langFolder = new File(plugin.getDataFolder(), "lang");
    }

    public void load(String configuredLanguage) {

        if (!langFolder.exists() && !langFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create lang folder: " + langFolder);
        }
        copyBundledIfMissing();

        // A null or blank setting means en; otherwise the code is lowercased, so FR loads fr.yml.
        String lang = (configuredLanguage == null || configuredLanguage.isBlank())
                ? "en"
                : configuredLanguage.toLowerCase(Locale.ROOT);
        File target = new File(langFolder, lang + ".yml");
        // There is only one fallback step: if en.yml is also absent, target stays missing and the
        // else branch below logs it.
        if (!target.exists()) {
            plugin.getLogger().warning("Language file '" + lang + ".yml' not found, falling back to en.yml.");
            lang = "en";
            target = new File(langFolder, "en.yml");
        }

        new ResourceUpdater(plugin).update("lang/" + lang + ".yml", target);

        // The new map is built apart and swapped in at once, so readers never see a half-loaded
        // language.
        Map<String, String> loaded = new HashMap<>();
        if (target.exists()) {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(target);
            for (String key : cfg.getKeys(true)) {
                // Sections are skipped because getKeys(true) also returns their paths; only leaves
                // such as menu.title become entries.
                if (cfg.isConfigurationSection(key)) continue;
                Object v = cfg.get(key);
                if (v != null) loaded.put(key, readValue(v));
            }
        } else {
            plugin.getLogger().severe("Default language file missing; messages will show placeholders.");
        }

        synchronized (values) {
            values.clear();
            values.putAll(loaded);
        }
        prefix = loaded.getOrDefault("prefix", "");
        separator = loaded.getOrDefault(SEPARATOR_KEY, "");
        language = lang;

        plugin.getLogger().info("Loaded language '" + lang + "' (" + loaded.size() + " keys).");
    }

    /**
     * A YAML list becomes one string joined with newlines, e.g. the list [a, b] becomes a, a
     * newline, then b, which coloredLines later splits back into two lines.
     */
    private static String readValue(Object raw) {
        if (raw instanceof List<?> list) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append('\n');
                sb.append(String.valueOf(list.get(i)));
            }
            return sb.toString();
        }
        return String.valueOf(raw);
    }

    private void copyBundledIfMissing() {
        for (String code : BUNDLED) {
            File out = new File(langFolder, code + ".yml");
            if (out.exists()) continue;
            try (InputStream in = plugin.getResource("lang/" + code + ".yml")) {
                if (in == null) continue;
                Files.copy(in, out.toPath());
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to copy lang/" + code + ".yml: " + e.getMessage());
            }
        }
    }

    public String language() { return language; }

    public String prefixRaw() { return prefix; }

    public boolean has(String key) {
        synchronized (values) {
            return values.containsKey(key);
        }
    }

    public String raw(String key) {
        String v;
        synchronized (values) {
            v = values.get(key);
        }
        // Unknown keys return a visible marker instead of null, so callers can always format and
        // send the result.
        if (v == null) return "<missing:" + key + ">";
        return v.replace("%prefix%", prefix);
    }

    public String string(String key, Object... pairs) {
        String raw = raw(key);
        if (pairs != null) {
            // Pairs are read as key then value, e.g. ("player", "Steve") turns {player} into
            // Steve, and a trailing odd key is ignored. %prefix% was already replaced, so values
            // passed here are inserted as they are.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                raw = raw.replace("{" + pairs[i] + "}", String.valueOf(pairs[i + 1]));
            }
        }
        return raw;
    }

    public String colored(String key, Object... pairs) {
        return Text.color(string(key, pairs));
    }

    public List<String> coloredLines(String key, Object... pairs) {
        List<String> out = new ArrayList<>();
        // The limit -1 keeps trailing empty strings, so a message ending in a newline still sends
        // a blank last line.
        for (String line : colored(key, pairs).split("\n", -1)) {
            out.add(line);
        }
        return out;
    }

    public String separatorLine() {
        return Text.color(separator);
    }

    public List<String> framedLines(String key, Object... pairs) {
        List<String> out = new ArrayList<>();
        String sep = separatorLine();
        out.add(sep);
        out.addAll(coloredLines(key, pairs));
        out.add(sep);
        return out;
    }

    public void send(CommandSender sender, String key, Object... pairs) {
        sendAll(sender, coloredLines(key, pairs));
    }

    public void sendFramed(CommandSender sender, String key, Object... pairs) {
        sendAll(sender, framedLines(key, pairs));
    }

    public void sendSeparator(CommandSender sender) {
        sender.sendMessage(separatorLine());
    }

    private static void sendAll(CommandSender sender, List<String> lines) {
        // A single line goes through the one-argument sendMessage; more lines are sent in one
        // array call.
        if (lines.size() == 1) {
            sender.sendMessage(lines.get(0));
        } else {
            sender.sendMessage(lines.toArray(new String[0]));
        }
    }
}
