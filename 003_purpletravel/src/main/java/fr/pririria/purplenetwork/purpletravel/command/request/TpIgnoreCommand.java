/*
 * Switches whether the player ignores incoming teleport requests. The request service flips the
 * state and returns the new value, and that value picks the on or off message.
 */
package fr.pririria.purplenetwork.purpletravel.command.request;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpIgnoreCommand extends PTCommand {

    public TpIgnoreCommand(PurpleTravel plugin) {
        super(plugin, "tpignore", "purpletravel.command.tpignore", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        boolean ignoring = plugin.getRequestService().toggleIgnore(player);
        player.sendMessage(locales().get(ignoring ? "requests.ignoring-on" : "requests.ignoring-off"));
    }
}
