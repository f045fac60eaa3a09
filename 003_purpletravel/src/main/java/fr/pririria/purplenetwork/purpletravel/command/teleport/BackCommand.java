/*
 * Handles a request to return to the last recorded position. It asks the cooldown service for the
 * time remaining, then asks the back service for the latest entry. Only if that entry exists and
 * any death permission is met does it remove the entry and start a timed teleport. Both lookups
 * return futures, so every check and message runs in chained callbacks rather than inline.
 */
package fr.pririria.purplenetwork.purpletravel.command.teleport;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.TeleportType;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /back} — returns the player to their most-recent position.
 *
 * <p>Returning to a death position requires an extra permission.</p>
 */
public class BackCommand extends PTCommand {

    public BackCommand(PurpleTravel plugin) {
        super(plugin, "back", "purpletravel.command.back", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        plugin.getCooldownService().getRemaining(player, TransactionAction.BACK_COMMAND).thenAccept(remaining -> {
            if (remaining > 0) {
                plugin.getCooldownService().sendCooldownMessage(player, remaining);
                return;
            }
            plugin.getBackService().resolve(player).thenAccept(entry -> {
                if (entry.isEmpty()) {
                    player.sendMessage(locales().get("back.none"));
                    return;
                }
                // A death entry needs the extra permission; without it the command stops here and
                // the entry stays stored.
                if (entry.get().death() && !player.hasPermission("purpletravel.command.back.death")) {
                    player.sendMessage(locales().get("back.no-death-permission"));
                    return;
                }
                // The entry is removed only after every check has passed, so a refused attempt
                // leaves it available for a later /back.
                plugin.getBackService().pop(player);
                player.sendMessage(locales().get(entry.get().death()
                        ? "back.teleporting-death" : "back.teleporting"));
                plugin.getTeleportService().timedTeleport(player, entry.get().position(),
                        TeleportType.BACK, TransactionAction.BACK_COMMAND);
            });
        });
    }
}
