/*
 * Refuses a pending teleport request by calling the accept command's respond helper with accept
 * set to false. Replies and the handling of an optional requester name are therefore the same as
 * for accept. Tab completion suggests the names of players with requests pending.
 */
package fr.pririria.purplenetwork.purpletravel.command.request;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpDeclineCommand extends PTCommand {

    public TpDeclineCommand(PurpleTravel plugin) {
        super(plugin, "tpdecline", "purpletravel.command.tpdecline", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        TpAcceptCommand.respond(plugin, (Player) sender, args, false);
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // The suggestions match the accept command, so only requesters who currently have a
        // request pending are offered.
        if (args.length == 1 && sender instanceof Player player) {
            return filter(plugin.getRequestService().pendingRequesterNames(player), args);
        }
        return List.of();
    }
}
