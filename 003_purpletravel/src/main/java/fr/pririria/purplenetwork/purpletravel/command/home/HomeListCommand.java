/*
 * Lists a player's active homes as a paged chat list, either the sender's own or another player's
 * by name. run tells a page number from a player name, checks permission when the target is not
 * the sender, and resolves names through the user service. show, also called by HomeCommand,
 * fetches the homes asynchronously, numbers them, builds one entry per home and hands them to
 * ChatList with a page command template. The console may run it, but only with a target name.
 */
package fr.pririria.purplenetwork.purpletravel.command.home;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.Home;
import fr.pririria.purplenetwork.purpletravel.ui.ChatList;
import fr.pririria.purplenetwork.purpletravel.ui.Menus;
import fr.pririria.purplenetwork.purpletravel.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HomeListCommand extends PTCommand {

    public HomeListCommand(PurpleTravel plugin) {
        super(plugin, "homelist", "purpletravel.command.homelist", false);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        // homelist [page] | homelist <Player> [page]
        String targetName = null;
        int page = 1;
        if (args.length >= 1) {
            // A first argument that parses to a positive page is always a page, so "/homelist 2"
            // shows page 2 of the sender's homes and never a player named "2".
            int parsed = parsePage(args[0]);
            if (parsed > 0) {
                page = parsed;
            } else {
                targetName = args[0];
                if (args.length >= 2) {
                    // After a name, the second argument is the page; an unparseable or low value
                    // falls back to page 1.
                    page = Math.max(1, parsePage(args[1]));
                    if (page < 1) page = 1;
                }
            }
        }

        if (targetName == null) {
            // Without a name the sender's own homes are listed, which a console sender does not
            // have.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(locales().get("common.player-only"));
                return;
            }
            show(plugin, sender, player.getUniqueId(), player.getName(), page, true);
            return;
        }

        // Naming oneself, in any letter case, skips the other-permission check; a console sender
        // is never self.
        boolean self = sender instanceof Player player && player.getName().equalsIgnoreCase(targetName);
        if (!self && !sender.hasPermission("purpletravel.command.homelist.other")) {
            sender.sendMessage(locales().get("common.no-permission"));
            return;
        }
        // Copied into effectively final locals so the lambda below can use them.
        String finalTarget = targetName;
        int finalPage = page;
        plugin.getUserService().findUser(targetName).thenAccept(user -> {
            if (user.isEmpty()) {
                sender.sendMessage(locales().get("common.player-not-found", "TARGET", finalTarget));
                return;
            }
            show(plugin, sender, user.get().getUuid(), user.get().getUsername(), finalPage, self);
        });
    }

    public static void show(PurpleTravel plugin, CommandSender viewer, UUID owner, String ownerName,
                            int page, boolean own) {
        plugin.getHomeService().getHomes(owner).thenAccept(homes -> {
            List<Home> active = homes.stream().filter(Home::isActive).toList();
            // Inactive homes are left out of the list and only counted for the note at the end.
            long inactive = homes.size() - active.size();
            if (active.isEmpty()) {
                viewer.sendMessage(plugin.getLocales().get("homelist.empty", "TARGET", ownerName));
                return;
            }
            List<Component> entries = new ArrayList<>();
            // Numbering starts at 1 and follows the order the service returned.
            int index = 1;
            for (Home home : active) {
                entries.add(Menus.homeEntry(plugin, home, index++, own,
                        own || viewer.hasPermission("purpletravel.command.edithome.other")));
            }
            // %page% is left for ChatList to fill; for another player the name stays in the
            // command so page links keep showing that player.
            String pageCommand = own ? "/homelist %page%" : "/homelist " + ownerName + " %page%";
            ChatList.send(plugin.getLocales(), viewer,
                    "homelist.header", Text.ph("TARGET", ownerName), entries, page, pageCommand);
            // The inactive count is shown only to the owner viewing their own list.
            if (own && inactive > 0) {
                viewer.sendMessage(plugin.getLocales().getNoPrefix("homelist.inactive-note",
                        "COUNT", String.valueOf(inactive)));
            }
        });
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1 && sender.hasPermission("purpletravel.command.homelist.other")) {
            // Player names are suggested only to senders who may list other players.
            return filter(plugin.getUserService().tabCompleteNames(), args);
        }
        return List.of();
    }
}
