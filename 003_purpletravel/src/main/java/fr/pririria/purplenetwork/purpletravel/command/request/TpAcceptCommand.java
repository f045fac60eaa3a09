/*
 * Accepts a pending teleport request for the player, optionally the one from a named requester.
 * Its shared respond helper is also used by the decline command, which passes false for accept.
 * Tab completion suggests the names of players with requests pending.
 */
package fr.pririria.purplenetwork.purpletravel.command.request;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpAcceptCommand extends PTCommand {

    public TpAcceptCommand(PurpleTravel plugin) {
        super(plugin, "tpaccept", "purpletravel.command.tpaccept", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        respond(plugin, (Player) sender, args, true);
    }

    /**
     * Accepts or refuses a pending request, optionally the one from the requester name given
     * as first argument.
     */
    static void respond(PurpleTravel plugin, Player player, String[] args, boolean accept) {
        // Only the first argument is read. With none, null is passed and the request service
        // chooses which request applies.
        String requester = args.length >= 1 ? args[0] : null;
        switch (plugin.getRequestService().respond(player, requester, accept)) {
            case NONE -> player.sendMessage(plugin.getLocales().get("requests.none"));
            case NOT_FOUND -> player.sendMessage(plugin.getLocales().get("requests.not-found",
                    "REQUESTER", requester == null ? "?" : requester));
            case EXPIRED -> player.sendMessage(plugin.getLocales().get("requests.expired"));
            // Any other result, success included, gets no reply from this method.
            default -> { /* no reply to send */ }
        }
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // Suggestions are offered only for the first argument and only to players; other senders
        // get an empty list.
        if (args.length == 1 && sender instanceof Player player) {
            return filter(plugin.getRequestService().pendingRequesterNames(player), args);
        }
        return List.of();
    }
}
