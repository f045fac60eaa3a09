/*
 * Sends a request asking players to come to the sender, once for each name from the user service's
 * completion list except the sender's own. It counts the requests actually sent and reports that
 * number, or a separate message when none went out.
 */
package fr.pririria.purplenetwork.purpletravel.command.request;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.TeleportRequest;
import fr.pririria.purplenetwork.purpletravel.service.RequestService;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpaAllCommand extends PTCommand {

    public TpaAllCommand(PurpleTravel plugin) {
        super(plugin, "tpaall", "purpletravel.command.tpaall", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        int sent = 0;
        for (String name : plugin.getUserService().tabCompleteNames()) {
            // The sender is skipped by name, ignoring case.
            if (name.equalsIgnoreCase(player.getName())) continue;
            // Unlike /tpa, no cooldown, funds check or charge applies here. Only SENT results are
            // counted, so names that are ignoring or not found are skipped without a message.
            if (plugin.getRequestService().send(player, name, TeleportRequest.Type.TPA_HERE)
                    == RequestService.SendResult.SENT) {
                sent++;
            }
        }
        if (sent == 0) {
            player.sendMessage(locales().get("tpaall.none"));
        } else {
            player.sendMessage(locales().get("tpaall.sent", "COUNT", String.valueOf(sent)));
        }
    }
}
