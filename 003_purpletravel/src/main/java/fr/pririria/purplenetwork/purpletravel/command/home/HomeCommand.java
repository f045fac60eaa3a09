/*
 * Teleports a player to one of their homes, or to another player's home written as "Owner.home"
 * when they hold the extra permission. With no argument it chooses by how many active homes exist:
 * none gives a message, one teleports straight away, and more shows the first page of the home
 * list. Every teleport goes through teleport, which refuses inactive homes, checks the
 * home-teleport cooldown and then starts a timed teleport. All lookups are asynchronous and reply
 * from their callbacks.
 */
package fr.pririria.purplenetwork.purpletravel.command.home;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.Home;
import fr.pririria.purplenetwork.purpletravel.model.TeleportType;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HomeCommand extends PTCommand {

    public HomeCommand(PurpleTravel plugin) {
        super(plugin, "home", "purpletravel.command.home", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        if (args.length == 0) {
            plugin.getHomeService().getHomes(player.getUniqueId()).thenAccept(homes -> {
                // Only active homes count here: with two homes of which one is inactive, the
                // player goes straight to the active one.
                List<Home> active = homes.stream().filter(Home::isActive).toList();
                if (active.isEmpty()) {
                    player.sendMessage(locales().get("home.none"));
                } else if (active.size() == 1) {
                    teleport(player, active.get(0));
                } else {
                    // own is true, so the list shows the sender's own homes with their own edit
                    // controls.
                    HomeListCommand.show(plugin, player, player.getUniqueId(), player.getName(), 1, true);
                }
            });
            return;
        }
        String argument = args[0];
        if (argument.contains(".")) {
            // home Player.home (visiting another player's home)
            if (!player.hasPermission("purpletravel.command.home.other")) {
                player.sendMessage(locales().get("common.no-permission"));
                return;
            }
            // Splits at the first dot; the full argument is echoed back in the not-found message.
            String ownerName = argument.substring(0, argument.indexOf('.'));
            String homeName = argument.substring(argument.indexOf('.') + 1);
            plugin.getUserService().findUser(ownerName).thenAccept(user -> {
                if (user.isEmpty()) {
                    player.sendMessage(locales().get("common.player-not-found", "TARGET", ownerName));
                    return;
                }
                // No public check is made here: the other permission alone grants access to any of
                // the owner's homes.
                plugin.getHomeService().getHome(user.get().getUuid(), homeName).thenAccept(home -> {
                    if (home.isEmpty()) {
                        player.sendMessage(locales().get("home.not-found", "HOME", argument));
                        return;
                    }
                    teleport(player, home.get());
                });
            });
        } else {
            plugin.getHomeService().getHome(player.getUniqueId(), argument).thenAccept(home -> {
                if (home.isEmpty()) {
                    player.sendMessage(locales().get("home.not-found", "HOME", argument));
                    return;
                }
                teleport(player, home.get());
            });
        }
    }

    private void teleport(Player player, Home home) {
        // Checked here because the by-name lookups above do not filter out inactive homes
        // themselves.
        if (!home.isActive()) {
            player.sendMessage(locales().get("home.inactive", "HOME", home.getName()));
            return;
        }
        plugin.getCooldownService().getRemaining(player, TransactionAction.HOME_TELEPORT).thenAccept(remaining -> {
            // Any remaining time above zero blocks the teleport, and only the cooldown message is
            // sent.
            if (remaining > 0) {
                plugin.getCooldownService().sendCooldownMessage(player, remaining);
                return;
            }
            player.sendMessage(locales().get("home.teleporting", "HOME", home.getName()));
            // The same HOME_TELEPORT action keys both the cooldown query above and this teleport.
            plugin.getTeleportService().timedTeleport(
                    player, home.getPosition(), TeleportType.HOME,
                    TransactionAction.HOME_TELEPORT);
        });
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (args.length != 1 || !(sender instanceof Player player)) return List.of();
        // Completes only the first argument, from the sender's own home names.
        return filter(plugin.getHomeService().tabNames(player), args);
    }
}
