/*
 * Sends a teleport request from the player to one named target. /tpahere reuses sendRequest with
 * its own request type and locale root. Argument count and a request to oneself are checked at
 * once. Once the cooldown lookup completes, the command checks funds and sends the request. The
 * charge and the new cooldown apply only when the request was actually sent.
 */
package fr.pririria.purplenetwork.purpletravel.command.request;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.TeleportRequest;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;
import fr.pririria.purplenetwork.purpletravel.service.RequestService;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpaCommand extends PTCommand {

    public TpaCommand(PurpleTravel plugin) {
        super(plugin, "tpa", "purpletravel.command.tpa", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        sendRequest(plugin, (Player) sender, args, TeleportRequest.Type.TPA, "tpa");
    }

    /** Shared by {@code /tpa} and {@code /tpahere}, which differ by their request type and locale root. */
    static void sendRequest(PurpleTravel plugin, Player player, String[] args,
                            TeleportRequest.Type type, String localeRoot) {
        if (args.length != 1) {
            player.sendMessage(plugin.getLocales().get(localeRoot + ".usage"));
            return;
        }
        String targetName = args[0];
        // A request to oneself is refused by name, ignoring case, before any lookup is made.
        if (player.getName().equalsIgnoreCase(targetName)) {
            player.sendMessage(plugin.getLocales().get(localeRoot + ".self"));
            return;
        }

        plugin.getCooldownService().getRemaining(player, TransactionAction.SEND_TELEPORT_REQUEST)
                .thenAccept(remaining -> {
                    // Any remaining time above zero blocks the request, and the funds check is
                    // then never reached.
                    if (remaining > 0) {
                        plugin.getCooldownService().sendCooldownMessage(player, remaining);
                        return;
                    }
                    // Funds are only checked here. Payment waits until the send succeeds, so a
                    // refused or unknown target costs nothing; this method sends no message when
                    // funds are short.
                    if (!plugin.getEconomyService().checkFunds(player, TransactionAction.SEND_TELEPORT_REQUEST)) {
                        return;
                    }
                    RequestService.SendResult result = plugin.getRequestService().send(player, targetName, type);
                    switch (result) {
                        case SENT -> {
                            // Charging and then starting the cooldown happen only on SENT, so
                            // failed attempts leave the player free to retry immediately.
                            plugin.getEconomyService().charge(player, TransactionAction.SEND_TELEPORT_REQUEST);
                            plugin.getCooldownService().apply(player, TransactionAction.SEND_TELEPORT_REQUEST);
                            player.sendMessage(plugin.getLocales().get(localeRoot + ".sent",
                                    "TARGET", plugin.getUserService().resolveName(targetName)));
                        }
                        // The "tpa" key is used for this reply even when called from /tpahere.
                        case IGNORING -> player.sendMessage(plugin.getLocales().get("tpa.ignoring",
                                "TARGET", plugin.getUserService().resolveName(targetName)));
                        // The typed name is echoed as given, whereas the other replies use
                        // resolveName.
                        case NOT_FOUND -> player.sendMessage(
                                plugin.getLocales().get("common.player-not-found", "TARGET", targetName));
                        default -> { /* no reply to send */ }
                    }
                });
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            // Player names are suggested for the first argument only.
            return filter(plugin.getUserService().tabCompleteNames(), args);
        }
        return List.of();
    }
}
