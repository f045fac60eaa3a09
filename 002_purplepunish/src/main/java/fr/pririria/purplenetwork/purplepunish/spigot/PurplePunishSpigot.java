/*
 * Starts the punishment core on a Spigot adapter, then binds each registered command to the
 * command of the same name that plugin.yml declares, wrapping every sender in a SpigotAudience for
 * both execution and tab completion. A player's /history with an argument is diverted to the GUI
 * unless that player is on the Bedrock chat fallback. The diverted path resolves the target and
 * loads its history off the main thread, then hands the result back to the main thread to open the
 * inventory. The core is disabled on shutdown.
 */
package fr.pririria.purplenetwork.purplepunish.spigot;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.CommandRegistry;
import fr.pririria.purplenetwork.purplepunish.common.command.PunishCommand;
import fr.pririria.purplenetwork.purplepunish.common.command.commands.HistoryCommand;
import fr.pririria.purplenetwork.purplepunish.common.model.Punishment;
import fr.pririria.purplenetwork.purplepunish.spigot.gui.HistoryGui;
import fr.pririria.purplenetwork.purplepunish.spigot.listener.PlayerEnforcementListener;
import fr.pririria.purplenetwork.purplepunish.spigot.platform.SpigotAudience;
import fr.pririria.purplenetwork.purplepunish.spigot.platform.SpigotPlatformAdapter;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * PurplePunish Spigot/Paper plugin entrypoint. The commands, their aliases and permissions are
 * declared in plugin.yml.
 */
public final class PurplePunishSpigot extends JavaPlugin {

    /**
     * Assigned in onEnable; stays null if building the core throws, which onDisable checks.
     */
    private PurplePunishCore core;

    @Override
    public void onEnable() {
        this.core = new PurplePunishCore(new SpigotPlatformAdapter(this));
        core.enable();

        for (PunishCommand cmd : CommandRegistry.buildAll(core)) {
            PluginCommand command = getCommand(cmd.getName());
            command.setExecutor((sender, c, label, args) -> {
                // A player's /history opens the GUI; the console and Bedrock players on the chat
                // fallback get the chat pages.
                if (cmd instanceof HistoryCommand && args.length > 0 && sender instanceof Player player
                        && !core.geyser().useChatFallback(player.getUniqueId())) {
                    openHistory(player, cmd, args);
                } else {
                    cmd.execute(new SpigotAudience(sender), args);
                }
                // Always true, so Bukkit never prints the plugin.yml usage text after a command
                // runs.
                return true;
            });
            command.setTabCompleter((sender, c, alias, args) -> cmd.tabComplete(new SpigotAudience(sender), args));
        }
        Bukkit.getPluginManager().registerEvents(new PlayerEnforcementListener(core), this);

        getLogger().info("PurplePunish enabled on Spigot.");
    }

    /** Opens the GUI on the target's whole history; an unknown target gets the command's reply. */
    private void openHistory(Player player, PunishCommand history, String[] args) {
        core.platform().runAsync(() -> {
            // A literal IP address maps to its stable IP punishment UUID; anything else is
            // resolved as a player name, and join blocks only this async thread.
            Optional<String> ip = core.punishments().normalizeIp(args[0]);
            Optional<UUID> uuid = ip.isPresent()
                    ? ip.map(core.punishments()::ipPunishmentUuid) : core.lookup().lookupUuid(args[0]).join();
            if (uuid.isEmpty()) {
                history.execute(new SpigotAudience(player), args);
                return;
            }
            // The title is the IP itself for an IP target, else the looked-up player name, falling
            // back to the typed argument.
            String name = ip.orElseGet(() -> core.lookup().lookupName(uuid.get()).join().orElse(args[0]));
            // The 0 and Integer.MAX_VALUE bounds load every entry in one call.
            List<Punishment> all = core.punishments().history(uuid.get(), 0, Integer.MAX_VALUE);
            // Inventories are created and opened on the main thread.
            core.platform().runSync(() -> new HistoryGui(core, name, uuid.get(), all).open(player));
        });
    }

    @Override
    public void onDisable() {
        if (core != null) {
            core.disable();
        }
    }
}
