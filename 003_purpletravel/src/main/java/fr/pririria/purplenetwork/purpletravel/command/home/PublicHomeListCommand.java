/*
 * Shows all public homes as a numbered, paged chat list; show is also used by PublicHomeCommand
 * when it gets no argument. The list is fetched asynchronously and rendered in its callback.
 */
package fr.pririria.purplenetwork.purpletravel.command.home;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.Home;
import fr.pririria.purplenetwork.purpletravel.ui.ChatList;
import fr.pririria.purplenetwork.purpletravel.ui.Menus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

public class PublicHomeListCommand extends PTCommand {

    public PublicHomeListCommand(PurpleTravel plugin) {
        super(plugin, "phomelist", "purpletravel.command.phomelist", false);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        int page = 1;
        if (args.length >= 1) {
            page = parsePage(args[0]);
            // Unlike homelist, a page argument that parses below 1 is an error that echoes the
            // typed text rather than being read as a name.
            if (page < 1) {
                sender.sendMessage(locales().get("common.invalid-page", "PAGE", args[0]));
                return;
            }
        }
        show(plugin, sender, page);
    }

    public static void show(PurpleTravel plugin, CommandSender viewer, int page) {
        plugin.getHomeService().getPublicHomes().thenAccept(homes -> {
            if (homes.isEmpty()) {
                viewer.sendMessage(plugin.getLocales().get("phomelist.empty"));
                return;
            }
            List<Component> entries = new ArrayList<>();
            int index = 1;
            // Numbered from 1 in the order returned by the service.
            for (Home home : homes) entries.add(Menus.publicHomeEntry(plugin, home, index++));
            ChatList.send(plugin.getLocales(), viewer,
                    "phomelist.header", new HashMap<>(), entries, page, "/phomelist %page%");
        });
    }
}
