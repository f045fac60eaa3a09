/*
 * Creates a warp at the player's location after two checks: the single argument must pass the name
 * validation, and a lookup of that name must find no existing warp. Creation is chained inside the
 * lookup callback, and a null result from the service sends no confirmation.
 */
package fr.pririria.purplenetwork.purpletravel.command.warp;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.util.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /setwarp &lt;name&gt; — creates a server warp at the player's current location.
 */
public class SetWarpCommand extends PTCommand {

    public SetWarpCommand(PurpleTravel plugin) {
        super(plugin, "setwarp", "purpletravel.command.setwarp", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        // Exactly one argument, so names containing spaces are refused with the usage text.
        if (args.length != 1) {
            player.sendMessage(locales().get("setwarp.usage"));
            return;
        }
        String name = args[0];
        if (!Text.isValidName(name)) {
            player.sendMessage(locales().get("setwarp.invalid-name"));
            return;
        }
        plugin.getWarpService().getWarp(name).thenAccept(existing -> {
            if (existing.isPresent()) {
                // Shows the existing warp's stored name rather than the typed one.
                player.sendMessage(locales().get("setwarp.name-taken", "WARP", existing.get().getName()));
                return;
            }
            // The location is read when the lookup callback runs.
            plugin.getWarpService().createWarp(name, player.getLocation()).thenAccept(warp -> {
                // A null warp means creation did not succeed, and nothing is sent.
                if (warp != null) {
                    player.sendMessage(locales().get("setwarp.success", "WARP", warp.getName()));
                }
            });
        });
    }
}
