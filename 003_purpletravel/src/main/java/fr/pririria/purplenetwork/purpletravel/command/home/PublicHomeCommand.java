/*
 * Teleports the sender to a public home, or shows the first page of the public home list when no
 * argument is given. The argument is matched against the public homes fetched from the home
 * service. The public-home cooldown is then checked and a timed teleport starts, each step
 * replying from its asynchronous callback.
 */
package fr.pririria.purplenetwork.purpletravel.command.home;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.Home;
import fr.pririria.purplenetwork.purpletravel.model.TeleportType;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PublicHomeCommand extends PTCommand {

    public PublicHomeCommand(PurpleTravel plugin) {
        super(plugin, "phome", "purpletravel.command.phome", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        if (args.length == 0) {
            PublicHomeListCommand.show(plugin, player, 1);
            return;
        }
        String identifier = args[0];
        // Resolve against the public list: full identifier, or a plain name when no '.' is given.
        plugin.getHomeService().getPublicHomes().thenAccept(homes -> {
            // Matching ignores case. With a dot only a full identifier matches; without one a bare
            // name also matches, and when several owners share that name the first in the list
            // wins.
            Home home = homes.stream().filter(h -> h.getIdentifier().equalsIgnoreCase(identifier)
                    || (args[0].indexOf('.') < 0 && h.getName().equalsIgnoreCase(identifier)))
                    .findFirst().orElse(null);
            if (home == null) {
                player.sendMessage(locales().get("phome.not-found", "HOME", identifier));
                return;
            }
            plugin.getCooldownService().getRemaining(player, TransactionAction.PUBLIC_HOME_TELEPORT)
                    .thenAccept(remaining -> {
                // Any remaining cooldown above zero stops here, with only the cooldown message
                // sent.
                if (remaining > 0) {
                    plugin.getCooldownService().sendCooldownMessage(player, remaining);
                    return;
                }
                player.sendMessage(locales().get("phome.teleporting", "HOME", home.getName(),
                        "OWNER", home.getOwnerName()));
                // PUBLIC_HOME_TELEPORT is the same action used for the cooldown check above,
                // keeping the two linked.
                plugin.getTeleportService().timedTeleport(player, home.getPosition(),
                        TeleportType.PUBLIC_HOME,
                        TransactionAction.PUBLIC_HOME_TELEPORT);
            });
        });
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // Suggestions come from the cached public homes, so completion makes no asynchronous call
        // and works for any sender.
        if (args.length != 1) return List.of();
        List<String> names = new ArrayList<>();
        for (Home home : plugin.getHomeService().cachedPublicHomes()) names.add(home.getIdentifier());
        return filter(names, args);
    }
}
