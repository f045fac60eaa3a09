package fr.pririria.purplenetwork.purpletravel.command;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.config.Locales;
import fr.pririria.purplenetwork.purpletravel.config.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for every PurpleTravel command. It handles the permission check,
 * the console/player gate and the uncaught-error guard so that subclasses can
 * stay focused on the actual behaviour implemented in {@link #run}.
 */
public abstract class PTCommand extends Command {

    protected final PurpleTravel plugin;
    private final boolean playerOnly;

    protected PTCommand(PurpleTravel plugin, String name, String permission, boolean playerOnly) {
        super(name);
        this.plugin = plugin;
        this.playerOnly = playerOnly;
        setPermission(permission);

        // Aliases are keyed by the lower-cased command name. A missing key or an empty list leaves
        // the command with no aliases.
        List<String> aliases = plugin.getSettings().getCommandAliases().get(name.toLowerCase(Locale.ROOT));
        if (aliases != null && !aliases.isEmpty()) {
            // The aliases are copied into a new list before being handed to Bukkit.
            setAliases(new ArrayList<>(aliases));
        }
        setDescription("PurpleTravel /" + name);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String label, String @NotNull [] args) {
        // A null permission means anyone may run the command.
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage(locales().get("common.no-permission"));
            return true;
        }
        if (playerOnly && !(sender instanceof Player)) {
            sender.sendMessage(locales().get("common.player-only"));
            return true;
        }
        // Only exceptions thrown synchronously by run are caught here. Failures inside futures
        // that run starts do not pass through this block.
        try {
            run(sender, args);
        } catch (Exception exception) {
            sender.sendMessage(locales().get("common.unknown-error"));
            plugin.getLogger().severe("Error executing /" + getName() + ": " + exception);
            exception.printStackTrace();
        }
        // Always returns true, because returning false would make Bukkit print the usage text on
        // top of our own messages.
        return true;
    }

    /**
     * The command body. The sender has already passed the permission and
     * player-only checks, and any exception is logged by the caller.
     */
    protected abstract void run(CommandSender sender, String[] args);

    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, String @NotNull [] args) {
        // Without permission, nothing is suggested. The player-only gate is not applied to tab
        // completion.
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            return Collections.emptyList();
        }
        return complete(sender, args);
    }

    /**
     * Tab completions for the command. Returns an empty list by default.
     */
    protected List<String> complete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }

    protected Locales locales() {
        return plugin.getLocales();
    }

    protected Settings settings() {
        return plugin.getSettings();
    }

    /**
     * Keeps the candidates that start with the current partial argument,
     * sorted case-insensitively.
     */
    protected static List<String> filter(List<String> candidates, String[] args) {
        // With no args the prefix is "", so every candidate is kept. Matching is case-insensitive,
        // e.g. "Ho" matches "home".
        String current = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String candidate : candidates) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(current)) {
                out.add(candidate);
            }
        }
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * Parses a page argument, returning -1 when malformed.
     */
    protected static int parsePage(String arg) {
        try {
            // Values below 1 are clamped, e.g. "0" and "-3" both give 1. Non-numbers and values
            // beyond the int range throw and give -1.
            return Math.max(1, Integer.parseInt(arg));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
