/*
 * Asks a named player to come to the sender. It calls TpaCommand.sendRequest with the TPA_HERE
 * type and the "tpahere" locale root, so validation, cooldown, cost and replies follow /tpa.
 */
package fr.pririria.purplenetwork.purpletravel.command.request;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.TeleportRequest;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpaHereCommand extends PTCommand {

    public TpaHereCommand(PurpleTravel plugin) {
        super(plugin, "tpahere", "purpletravel.command.tpahere", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        TpaCommand.sendRequest(plugin, (Player) sender, args, TeleportRequest.Type.TPA_HERE, "tpahere");
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            // Suggestions come from the same name list as /tpa, and only for the first argument.
            return filter(plugin.getUserService().tabCompleteNames(), args);
        }
        return List.of();
    }
}
