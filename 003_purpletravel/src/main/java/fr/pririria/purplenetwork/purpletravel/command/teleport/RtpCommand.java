/*
 * Picks who is sent to a random location: the caller, or a named player online on this server. It
 * refuses worlds the random-teleport service marks as restricted, then teleports. Only a player
 * teleporting themselves goes through the cooldown lookup and the funds check. Teleports of
 * another player, including any run from the console, skip both.
 */
package fr.pririria.purplenetwork.purpletravel.command.teleport;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /rtp} — teleports a player to a random location.
 */
public class RtpCommand extends PTCommand {

    public RtpCommand(PurpleTravel plugin) {
        super(plugin, "rtp", "purpletravel.command.rtp", false);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player target;
        boolean self;
        if (args.length >= 1) {
            // Without the other-player permission a sender may still pass its own name, compared
            // without case; any other name is refused before the lookup.
            if (!sender.hasPermission("purpletravel.command.rtp.other")
                    && !(sender instanceof Player player && player.getName().equalsIgnoreCase(args[0]))) {
                sender.sendMessage(locales().get("common.no-permission"));
                return;
            }
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(locales().get("common.player-not-found", "TARGET", args[0]));
                return;
            }
            // This is reference equality, true only when a player names themselves, so that call
            // is treated like a plain /rtp and still meets the cooldown and funds checks.
            self = sender == target;
        } else {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(locales().get("common.player-only"));
                return;
            }
            target = player;
            self = true;
        }

        // The restriction is judged on the target's current world, not the sender's.
        if (plugin.getRtpService().isRestricted(target.getWorld())) {
            sender.sendMessage(locales().get("rtp.restricted-world"));
            return;
        }

        if (!self) {
            plugin.getRtpService().randomTeleport(target);
            return;
        }

        plugin.getCooldownService()
                .getRemaining(target, TransactionAction.RANDOM_TELEPORT)
                .thenAccept(remaining -> {
                    if (remaining > 0) {
                        plugin.getCooldownService().sendCooldownMessage(target, remaining);
                        return;
                    }
                    // A false result ends the command here, and this class sends no message of its
                    // own.
                    if (!plugin.getEconomyService().checkFunds(target, TransactionAction.RANDOM_TELEPORT)) {
                        return;
                    }
                    plugin.getRtpService().randomTeleport(target);
                });
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // Names are offered only to senders who may target others; everyone else gets an empty
        // list.
        if (args.length == 1 && sender.hasPermission("purpletravel.command.rtp.other")) {
            return filter(plugin.getUserService().tabCompleteNames(), args);
        }
        return List.of();
    }
}
