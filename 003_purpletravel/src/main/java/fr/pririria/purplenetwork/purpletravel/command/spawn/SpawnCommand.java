/*
 * Teleports the player to the stored spawn. The spawn is loaded asynchronously and the player is
 * told when none is set. Otherwise the cooldown is checked, the player is told the teleport is
 * starting, and the timed teleport is handed the spawn type and action. This class itself neither
 * charges nor starts a cooldown.
 */
package fr.pririria.purplenetwork.purpletravel.command.spawn;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.TeleportType;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SpawnCommand extends PTCommand {

    public SpawnCommand(PurpleTravel plugin) {
        super(plugin, "spawn", "purpletravel.command.spawn", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        plugin.getSpawnService().getSpawn().thenAccept(spawn -> {
            // The spawn arrives as an Optional, and an empty one means no spawn has been set.
            if (spawn.isEmpty()) {
                player.sendMessage(locales().get("spawn.not-set"));
                return;
            }
            plugin.getCooldownService().getRemaining(player, TransactionAction.SPAWN_TELEPORT)
                    .thenAccept(remaining -> {
                        // Any remaining time above zero means a cooldown is still running; zero
                        // lets the teleport go ahead.
                        if (remaining > 0) {
                            plugin.getCooldownService().sendCooldownMessage(player, remaining);
                            return;
                        }
                        player.sendMessage(locales().get("spawn.teleporting"));
                        // spawn.get() cannot throw here because emptiness was checked above.
                        plugin.getTeleportService().timedTeleport(player, spawn.get(),
                                TeleportType.SPAWN, TransactionAction.SPAWN_TELEPORT);
                    });
        });
    }
}
