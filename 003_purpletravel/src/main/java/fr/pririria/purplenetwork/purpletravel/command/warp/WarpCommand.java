/*
 * Teleports a player to a named warp. With no argument it shows page 1 of the warp list through
 * WarpListCommand.show. Otherwise it runs a chain of steps, each stopping with its own message: a
 * name lookup, a canUse access check, and a cooldown query for the WARP_TELEPORT action. It then
 * starts a timed teleport to the warp's position, tagged with TeleportType.WARP and that same
 * action.
 */
package fr.pririria.purplenetwork.purpletravel.command.warp;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.TeleportType;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;
import fr.pririria.purplenetwork.purpletravel.model.Warp;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /warp &lt;name&gt; — teleports to a server warp, subject to a cooldown.
 * With no name, shows the first page of /warplist.
 */
public class WarpCommand extends PTCommand {

    public WarpCommand(PurpleTravel plugin) {
        super(plugin, "warp", "purpletravel.command.warp", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        if (args.length == 0) {
            // Reuses the public static list method, so this shows exactly what /warplist 1 would
            // show.
            WarpListCommand.show(plugin, player, 1);
            return;
        }

        String name = args[0];
        plugin.getWarpService().getWarp(name).thenAccept(found -> {
            if (found.isEmpty()) {
                player.sendMessage(locales().get("warp.not-found", "WARP", name));
                return;
            }
            Warp warp = found.get();
            // The access check comes before the cooldown query, so a player without access gets
            // the no-permission message even while on cooldown.
            if (!plugin.getWarpService().canUse(player, warp)) {
                player.sendMessage(locales().get("warp.no-permission", "WARP", warp.getName()));
                return;
            }
            // Any positive remaining value blocks the teleport, and the cooldown service builds
            // the message from that value.
            plugin.getCooldownService().getRemaining(player, TransactionAction.WARP_TELEPORT).thenAccept(remaining -> {
                if (remaining > 0) {
                    plugin.getCooldownService().sendCooldownMessage(player, remaining);
                    return;
                }
                player.sendMessage(locales().get("warp.teleporting", "WARP", warp.getName()));
                // The action passed here is the same one the cooldown check queried.
                plugin.getTeleportService().timedTeleport(player, warp.getPosition(), TeleportType.WARP,
                        TransactionAction.WARP_TELEPORT);
            });
        });
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) return filter(plugin.getWarpService().tabNames(sender), args);
        return List.of();
    }
}
