/*
 * Handles a one-argument command that looks a warp up by name, deletes it through the warp
 * service, and reports the outcome to the sender. Tab completion offers the warp names the service
 * returns for that sender.
 */
package fr.pririria.purplenetwork.purpletravel.command.warp;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * /delwarp &lt;name&gt; — removes a server warp.
 */
public class DelWarpCommand extends PTCommand {

    public DelWarpCommand(PurpleTravel plugin) {
        super(plugin, "delwarp", "purpletravel.command.delwarp", false);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        // Exactly one argument is required, so a missing name or extra words both get the usage
        // text.
        if (args.length != 1) {
            sender.sendMessage(locales().get("delwarp.usage"));
            return;
        }
        String name = args[0];
        // The delete is chained inside the lookup callback, so it only runs once the name has
        // resolved to a warp.
        plugin.getWarpService().getWarp(name).thenAccept(found -> {
            if (found.isEmpty()) {
                sender.sendMessage(locales().get("warp.not-found", "WARP", name));
                return;
            }
            plugin.getWarpService().deleteWarp(found.get()).thenAccept(done -> {
                // A false result sends nothing.
                if (done) {
                    // Uses the found warp's own name rather than the typed argument.
                    sender.sendMessage(locales().get("delwarp.success", "WARP", found.get().getName()));
                }
            });
        });
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) return filter(plugin.getWarpService().tabNames(sender), args);
        return List.of();
    }
}
