/*
 * Turns a fixed list of command constructors into live commands. Each one is built with the plugin
 * and its lower-cased name is checked against the disabled-commands setting. The commands that
 * pass are registered in the server command map and collected into the returned list. Each call
 * builds and registers fresh command objects.
 */
package fr.pririria.purplenetwork.purpletravel.command;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.admin.PurpleTravelCommand;
import fr.pririria.purplenetwork.purpletravel.command.home.DelHomeCommand;
import fr.pririria.purplenetwork.purpletravel.command.home.EditHomeCommand;
import fr.pririria.purplenetwork.purpletravel.command.home.HomeCommand;
import fr.pririria.purplenetwork.purpletravel.command.home.HomeListCommand;
import fr.pririria.purplenetwork.purpletravel.command.home.PublicHomeCommand;
import fr.pririria.purplenetwork.purpletravel.command.home.PublicHomeListCommand;
import fr.pririria.purplenetwork.purpletravel.command.home.SetHomeCommand;
import fr.pririria.purplenetwork.purpletravel.command.request.TpAcceptCommand;
import fr.pririria.purplenetwork.purpletravel.command.request.TpDeclineCommand;
import fr.pririria.purplenetwork.purpletravel.command.request.TpIgnoreCommand;
import fr.pririria.purplenetwork.purpletravel.command.request.TpaAllCommand;
import fr.pririria.purplenetwork.purpletravel.command.request.TpaCommand;
import fr.pririria.purplenetwork.purpletravel.command.request.TpaHereCommand;
import fr.pririria.purplenetwork.purpletravel.command.spawn.SetSpawnCommand;
import fr.pririria.purplenetwork.purpletravel.command.spawn.SpawnCommand;
import fr.pririria.purplenetwork.purpletravel.command.teleport.BackCommand;
import fr.pririria.purplenetwork.purpletravel.command.teleport.RtpCommand;
import fr.pririria.purplenetwork.purpletravel.command.teleport.TpAllCommand;
import fr.pririria.purplenetwork.purpletravel.command.teleport.TpCommand;
import fr.pririria.purplenetwork.purpletravel.command.teleport.TpHereCommand;
import fr.pririria.purplenetwork.purpletravel.command.teleport.TpOfflineCommand;
import fr.pririria.purplenetwork.purpletravel.command.warp.DelWarpCommand;
import fr.pririria.purplenetwork.purpletravel.command.warp.EditWarpCommand;
import fr.pririria.purplenetwork.purpletravel.command.warp.SetWarpCommand;
import fr.pririria.purplenetwork.purpletravel.command.warp.WarpCommand;
import fr.pririria.purplenetwork.purpletravel.command.warp.WarpListCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.bukkit.Bukkit;

/**
 * Instantiates every command and registers those not listed as disabled in the
 * settings. Commands are registered directly into the server command map under
 * the {@value #FALLBACK_PREFIX} prefix.
 */
public final class CommandRegistrar {

    /**
     * Passed as Bukkit's fallback prefix, so besides its plain label each command is also
     * reachable as purpletravel:<name> when another plugin holds the plain label.
     */
    private static final String FALLBACK_PREFIX = "purpletravel";

    /**
     * Only static members; no instances.
     */
    private CommandRegistrar() {
    }

    public static List<PTCommand> registerAll(PurpleTravel plugin) {
        // Every factory takes the plugin and returns a command, so adding a command means adding
        // its constructor reference here; list order is construction and registration order, with
        // 27 entries in all.
        List<Function<PurpleTravel, PTCommand>> factories = List.of(
                HomeCommand::new,
                HomeListCommand::new,
                SetHomeCommand::new,
                DelHomeCommand::new,
                EditHomeCommand::new,
                PublicHomeCommand::new,
                PublicHomeListCommand::new,
                WarpCommand::new,
                WarpListCommand::new,
                SetWarpCommand::new,
                DelWarpCommand::new,
                EditWarpCommand::new,
                SpawnCommand::new,
                SetSpawnCommand::new,
                TpCommand::new,
                TpHereCommand::new,
                TpOfflineCommand::new,
                TpAllCommand::new,
                TpaCommand::new,
                TpaHereCommand::new,
                TpaAllCommand::new,
                TpAcceptCommand::new,
                TpDeclineCommand::new,
                TpIgnoreCommand::new,
                RtpCommand::new,
                BackCommand::new,
                PurpleTravelCommand::new);

        List<PTCommand> registered = new ArrayList<>();
        for (Function<PurpleTravel, PTCommand> factory : factories) {
            // Each command is built before the disabled check because its name only comes from the
            // instance, so the constructors of disabled commands still run.
            PTCommand command = factory.apply(plugin);
            // Only the command name is lower-cased here, so a disabled entry matches only when the
            // settings already hold it in lower case; a match skips registration entirely, aliases
            // included.
            if (plugin.getSettings().getDisabledCommands().contains(command.getName().toLowerCase(Locale.ROOT))) {
                continue;
            }
            // Registered under its own name as the label; the aliases set in the PTCommand
            // constructor are registered with it.
            Bukkit.getCommandMap().register(command.getName(), FALLBACK_PREFIX, command);
            registered.add(command);
        }
        // Counts only enabled commands: with two names disabled, the 27 factories log Registered
        // 25 commands.
        plugin.getLogger().info("Registered " + registered.size() + " commands.");
        return registered;
    }
}
