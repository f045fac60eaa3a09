/*
 * Stores the player's current location as the spawn through the spawn service. A confirmation is
 * sent only when the asynchronous result is true.
 */
package fr.pririria.purplenetwork.purpletravel.command.spawn;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetSpawnCommand extends PTCommand {

    public SetSpawnCommand(PurpleTravel plugin) {
        super(plugin, "setspawn", "purpletravel.command.setspawn", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        plugin.getSpawnService().setSpawn(player.getLocation()).thenAccept(done -> {
            // A false result gets no message from this command.
            if (done) {
                player.sendMessage(locales().get("setspawn.success"));
            }
        });
    }
}
