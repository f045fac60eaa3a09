package fr.pririria.purplenetwork.purplepunish.common.util;

import fr.pririria.purplenetwork.purplepunish.common.config.ConfigManager;

import java.util.Locale;

/**
 * Pure extraction/matching logic for the "muted player runs a blocked command" check.
 *
 * <p>The decision of whether a command should be blocked is kept free of any Bukkit/Velocity type:
 * the platform extracts the raw command string and cancels the execution when {@link #isBlocked}
 * returns true.</p>
 */
public final class MuteCommandFilter {

    private MuteCommandFilter() {
    }

    /**
     * Returns true when command enforcement is enabled and {@code rawCommand} targets one of the
     * commands configured in {@code behavior.muted-blocked-commands}, in which case the
     * platform should cancel the execution.
     *
     * @param config     configuration holding the flag and the blocked-commands list
     * @param rawCommand the raw command string (leading {@code /}, namespace and args included)
     */
    public static boolean isBlocked(ConfigManager config, String rawCommand) {
        // A missing flag counts as enabled.
        if (!config.getBoolean("behavior.enforce-mute-on-commands", true)) {
            return false;
        }
        String command = extractCommandName(rawCommand);
        // Null, blank input, or a slash followed by a space yields an empty name, which is never
        // blocked.
        if (command.isEmpty()) {
            return false;
        }
        for (String blocked : config.getStringList("behavior.muted-blocked-commands")) {
            // Entries are compared whole against the bare name, so an entry written with a leading
            // / or a namespace never matches.
            if (blocked.equalsIgnoreCase(command)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extracts the bare command name from a raw command string, e.g.
     * {@code /MyPlugin:Warn Alice spam} -> {@code warn}.
     *
     * @param rawCommand command string in any of the forms Bukkit/Velocity report
     * @return lowercased command name without the leading {@code /}, namespace or arguments
     */
    public static String extractCommandName(String rawCommand) {
        if (rawCommand == null) return "";
        String s = rawCommand.trim();
        // Only one leading slash is removed.
        if (s.startsWith("/")) s = s.substring(1);
        // Strip trailing arguments (keep only the first token).
        int space = s.indexOf(' ');
        // Only a space ends the name; a tab stays inside the first token.
        if (space >= 0) s = s.substring(0, space);
        // Strip a namespace prefix such as MyPlugin:warn -> warn (keep the part after the colon).
        int colon = s.lastIndexOf(':');
        // The part after the last colon is kept: a:b:warn gives warn.
        if (colon >= 0) s = s.substring(colon + 1);
        // Locale.ROOT keeps lowercasing independent of the server locale.
        return s.toLowerCase(Locale.ROOT);
    }
}
