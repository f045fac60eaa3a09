/*
 * Deletes homes on command: one of the sender's homes by name, another player's home written as
 * "Owner.home", or all of the sender's own homes after a second, confirming call. run parses the
 * argument and, for the "Owner.home" form, resolves the owner through the user service before
 * handing off to delete. delete and deleteAll then work on the list fetched asynchronously from
 * the home service, and every reply is sent from inside those callbacks. Tab completion offers the
 * sender's own home names plus the "all" keyword.
 */
package fr.pririria.purplenetwork.purpletravel.command.home;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.Home;
import fr.pririria.purplenetwork.purpletravel.ui.Buttons;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DelHomeCommand extends PTCommand {

    public DelHomeCommand(PurpleTravel plugin) {
        super(plugin, "delhome", "purpletravel.command.delhome", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        // The sender is cast without a check, unlike HomeListCommand, which is built with false
        // and tests for a Player itself.
        Player player = (Player) sender;
        if (args.length == 0) {
            player.sendMessage(locales().get("delhome.usage"));
            return;
        }

        // delhome all [confirm]
        if (args[0].equalsIgnoreCase("all")) {
            boolean confirmed = args.length >= 2 && args[1].equalsIgnoreCase("confirm");
            deleteAll(player, confirmed);
            return;
        }

        String argument = args[0];
        if (argument.contains(".")) {
            // delhome Player.home - deleting another player's home
            if (!player.hasPermission("purpletravel.command.delhome.other")) {
                player.sendMessage(locales().get("common.no-permission"));
                return;
            }
            // Splits at the first dot: "Steve.old.base" gives owner "Steve" and home "old.base".
            String ownerName = argument.substring(0, argument.indexOf('.'));
            String homeName = argument.substring(argument.indexOf('.') + 1);
            plugin.getUserService().findUser(ownerName).thenAccept(user -> {
                if (user.isEmpty()) {
                    player.sendMessage(locales().get("common.player-not-found", "TARGET", ownerName));
                    return;
                }
                delete(player, user.get().getUuid(), homeName, argument);
            });
        } else {
            // The raw argument is also the display text used in the not-found message.
            delete(player, player.getUniqueId(), argument, argument);
        }
    }

    private void delete(Player player, UUID owner, String homeName, String display) {
        plugin.getHomeService().getHomes(owner).thenAccept(homes -> {
            // Names match ignoring case, so "Base" finds a home stored as "base"; only the first
            // match is taken.
            Home home = homes.stream()
                    .filter(h -> h.getName().equalsIgnoreCase(homeName)).findFirst().orElse(null);
            if (home == null) {
                player.sendMessage(locales().get("home.not-found", "HOME", display));
                return;
            }
            // When deleting an active home, the first inactive one (if any) is reported as reactivated.
            Home reactivated = home.isActive() ? homes.stream()
                    .filter(h -> !h.isActive()).findFirst().orElse(null) : null;
            // A false result from the service ends silently, so neither the success nor the
            // reactivation message is sent.
            plugin.getHomeService().deleteHome(home).thenAccept(done -> {
                if (!done) return;
                player.sendMessage(locales().get("delhome.success", "HOME", home.getName()));
                if (reactivated != null) {
                    player.sendMessage(locales().get("delhome.reactivated", "HOME", reactivated.getName()));
                }
            });
        });
    }

    private void deleteAll(Player player, boolean confirmed) {
        plugin.getHomeService().getHomes(player.getUniqueId()).thenAccept(homes -> {
            if (homes.isEmpty()) {
                player.sendMessage(locales().get("home.none"));
                return;
            }
            // Without the confirm word nothing is deleted; the prompt gives the count and a
            // clickable button that reruns the command as "/delhome all confirm".
            if (!confirmed) {
                player.sendMessage(locales().get("delhome.all-confirm", "COUNT", String.valueOf(homes.size()))
                        .append(Buttons.run(locales(), "confirm", "/delhome all confirm")));
                return;
            }
            // The count reported comes from the service's result, not from the list size shown in
            // the prompt.
            plugin.getHomeService().deleteAllHomes(player.getUniqueId()).thenAccept(count ->
                    player.sendMessage(locales().get("delhome.all-success", "COUNT", String.valueOf(count))));
        });
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (args.length != 1 || !(sender instanceof Player player)) return List.of();
        List<String> options = new ArrayList<>(plugin.getHomeService().tabNames(player));
        // Add cached home names that tabNames did not already provide.
        List<Home> cached = plugin.getHomeService().getCached(player.getUniqueId());
        if (cached != null) {
            for (Home h : cached) if (!options.contains(h.getName())) options.add(h.getName());
        }
        // "all" goes last, and filter then narrows the whole list by what has been typed.
        options.add("all");
        return filter(options, args);
    }
}
