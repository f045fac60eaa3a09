package fr.pririria.purplenetwork.purplepunish.common.geyser;

import fr.pririria.purplenetwork.purplepunish.common.config.ConfigManager;
import fr.pririria.purplenetwork.purplepunish.common.util.BedrockText;
import fr.pririria.purplenetwork.purplepunish.common.util.IpAddressUtil;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Detects Bedrock players connected through Geyser + Floodgate and centralises
 * every "is this one of them, and how do we treat them" decision.
 *
 * <ul>
 *   <li><b>Detection</b> - Bedrock accounts carry a username prefix; it is resolved live
 *       through the Floodgate API when present, otherwise taken from the configuration.</li>
 *   <li><b>Identity</b> - Floodgate UUIDs have a most-significant long of {@code 0}.</li>
 *   <li><b>Adaptation</b> - {@link BedrockText} converts outbound messages for Bedrock
 *       recipients.</li>
 *   <li><b>IP safety</b> - protected addresses are refused as IP-ban targets.</li>
 * </ul>
 */
public final class GeyserSupport {

    /**
     * Volatile so that a bind on one thread is seen by get() and adapt() on others. The value is
     * null until bind runs.
     */
    private static volatile GeyserSupport instance;

    private final ConfigManager config;
    private final Logger logger;

    // Floodgate detection, resolved lazily exactly once; reflection keeps the Floodgate
    // API an optional compile- and runtime-time dependency on every platform.
    private Object floodgateApi;
    private Method getPlayerPrefixMethod;
    /**
     * Set before the probe runs, so a probe that throws still counts as done and is never retried.
     */
    private boolean floodgateChecked;

    public GeyserSupport(ConfigManager config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    // --- process-wide access for utilities that cannot thread an instance through ---

    public static void bind(GeyserSupport support) {
        // The last call wins. Binding null turns the static adapt() back into a pass-through.
        instance = support;
    }

    public static GeyserSupport get() {
        return instance;
    }

    /** Bedrock players get UUIDs whose most-significant bits are zero - the cheap,
     *  API-free check. */
    public static boolean isBedrockUuid(UUID uuid) {
        // A null UUID counts as non-Bedrock.
        return uuid != null && uuid.getMostSignificantBits() == 0L;
    }

    public boolean isEnabled() {
        return config.getBoolean("geyser.enabled", true);
    }

    public boolean isBedrock(UUID uuid) {
        return isEnabled() && isBedrockUuid(uuid);
    }

    /** Detects a Bedrock account from its name: it starts with the username prefix
     *  returned by {@link #usernamePrefix()}. */
    public boolean isBedrockName(String name) {
        if (!isEnabled() || name == null || name.isEmpty()) return false;
        String prefix = usernamePrefix();
        // An empty prefix turns name detection off; otherwise every name would match, since
        // startsWith("") is true.
        return !prefix.isEmpty() && name.startsWith(prefix);
    }

    /** The username prefix Bedrock accounts carry: the Floodgate API value when present,
     *  otherwise the configured {@code geyser.username-prefix} (default "."). */
    public String usernamePrefix() {
        String fromApi = floodgatePrefix();
        // The Floodgate value wins over the configured one whenever the API returns a non-null
        // prefix.
        return fromApi != null ? fromApi : config.getString("geyser.username-prefix", ".");
    }

    private String floodgatePrefix() {
        if (!floodgateChecked) {
            // The flag is flipped first, so the class lookup below happens at most once whatever
            // its outcome.
            floodgateChecked = true;
            try {
                Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                floodgateApi = apiClass.getMethod("getInstance").invoke(null);
                if (floodgateApi != null) {
                    getPlayerPrefixMethod = apiClass.getMethod("getPlayerPrefix");
                    logger.info("[PurplePunish] Floodgate detected - Bedrock support active.");
                }
            } catch (Throwable ignored) {
                // Floodgate not installed; the configured prefix is used alone.
                floodgateApi = null;
                getPlayerPrefixMethod = null;
            }
        }
        // Only the API lookup is cached; the prefix itself is fetched on every call.
        if (floodgateApi == null || getPlayerPrefixMethod == null) return null;
        try {
            Object prefix = getPlayerPrefixMethod.invoke(floodgateApi);
            return prefix == null ? null : prefix.toString();
        } catch (Throwable ex) {
            // Any failure from the API falls back to the configured prefix.
            return null;
        }
    }

    /**
     * Ordered username variants a Bedrock player can be punished under: the name as
     * given, with/without the username prefix, and with spaces and underscores swapped.
     * The exact input always leads.
     */
    public List<String> nameCandidates(String input) {
        Set<String> out = new LinkedHashSet<>();
        // Null or empty input yields an empty list, never null.
        if (input == null || input.isEmpty()) return new ArrayList<>(out);
        out.add(input);
        if (!isEnabled()) return new ArrayList<>(out);

        final String prefix = usernamePrefix();
        // Example with prefix ".": input ".Steve Jobs" gives bare "Steve Jobs". The result is
        // [".Steve Jobs", "Steve Jobs", "Steve_Jobs", ".Steve_Jobs"]; the duplicate prefix + bare
        // collapses into the input.
        String bare = (!prefix.isEmpty() && input.startsWith(prefix))
                ? input.substring(prefix.length()) : input;

        if (!prefix.isEmpty()) {
            out.add(prefix + bare);
            out.add(bare);
        }
        if (bare.indexOf(' ') >= 0) {
            String underscored = bare.replace(' ', '_');
            out.add(underscored);
            if (!prefix.isEmpty()) out.add(prefix + underscored);
        }
        // Tested on bare, not on the underscored variant. "A_B C" yields "A_B_C" and "A B C", but
        // never a mixed form.
        if (bare.indexOf('_') >= 0) {
            String spaced = bare.replace('_', ' ');
            out.add(spaced);
            if (!prefix.isEmpty()) out.add(prefix + spaced);
        }
        // An input that is the prefix alone leaves bare as "", which is dropped here. The input
        // itself stays.
        out.remove("");
        return new ArrayList<>(out);
    }

    /**
     * Whether a Mojang lookup may run for this name: Bedrock names, names longer than
     * 16 characters and names with characters other than letters, digits and
     * underscores are never queried.
     */
    public boolean mayQueryMojang(String name) {
        if (name == null || name.isEmpty() || isBedrockName(name)) return false;
        // Longer names are refused before any character check.
        if (name.length() > 16) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Explicit ASCII ranges, so accented or other non-Latin letters are refused.
            boolean valid = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_';
            if (!valid) return false;
        }
        return true;
    }

    /** {@link #mayQueryMojang(String)} for a UUID lookup: Bedrock UUIDs are never queried. */
    public boolean mayQueryMojang(UUID uuid) {
        return uuid != null && !isBedrockUuid(uuid);
    }

    /** Whether IP punishments may target Bedrock players at all (off by default). */
    public boolean allowIpBanForBedrock() {
        // With Geyser support off, Bedrock players are not told apart, so IP punishments stay
        // allowed.
        return !isEnabled() || config.getBoolean("geyser.ip-ban.allow-for-bedrock", false);
    }

    /** Whether an address must never become an IP-ban target: explicit protected entries
     *  plus (configurable) loopback/any-local addresses. */
    public boolean isProtectedAddress(String ip) {
        // Disabled means nothing is protected, not even loopback.
        if (!isEnabled()) return false;
        Optional<String> normalized = IpAddressUtil.normalize(ip);
        // Input that fails normalisation is reported as unprotected.
        if (normalized.isEmpty()) return false;
        String value = normalized.get();

        for (String entry : config.getStringList("geyser.ip-ban.protected-addresses")) {
            Optional<String> other = IpAddressUtil.normalize(entry);
            // Both sides go through the same normalisation, so different spellings of one address
            // compare equal.
            if (other.isPresent() && other.get().equalsIgnoreCase(value)) return true;
        }
        // Explicit entries above still apply when loopback protection is off.
        if (!config.getBoolean("geyser.ip-ban.protect-loopback", true)) return false;
        try {
            InetAddress address = InetAddress.getByName(value);
            return address.isLoopbackAddress() || address.isAnyLocalAddress();
        } catch (Exception ex) {
            // Any parse failure counts as unprotected.
            return false;
        }
    }

    // --- text adaptation -------------------------------------------------------

    /** Whether outbound messages must be converted for Bedrock recipients. */
    public boolean adaptTextEnabled() {
        return isEnabled() && config.getBoolean("geyser.adapt-messages", true);
    }

    /** Adapts {@code message} for Bedrock recipients ({@code uuid} identifies the viewer;
     *  null/disabled/non-Bedrock → unchanged pass-through). */
    public String adaptFor(UUID uuid, String message) {
        if (message == null) return null;
        // Only the viewer's UUID decides; a Bedrock-looking name with a Java UUID is passed
        // through unchanged.
        return (adaptTextEnabled() && isBedrockUuid(uuid)) ? BedrockText.adapt(message) : message;
    }

    /** Static convenience: pass-through when no instance is bound. */
    public static String adapt(UUID uuid, String message) {
        // Read once into a local so a concurrent bind(null) cannot land between the check and the
        // call.
        GeyserSupport support = instance;
        return support == null ? message : support.adaptFor(uuid, message);
    }

    /** Whether {@code uuid} is a Bedrock player who gets the chat fallback instead of the GUI. */
    public boolean useChatFallback(UUID uuid) {
        // isBedrock already folds in the geyser.enabled switch.
        return isBedrock(uuid) && config.getBoolean("geyser.gui.chat-fallback", true);
    }

    /** Case-folded lookup key for a name. */
    public static String nameKey(String name) {
        // Locale.ROOT keeps the key the same whatever the server locale, e.g. a Turkish default
        // would turn "I" into dotless "ı".
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }
}
