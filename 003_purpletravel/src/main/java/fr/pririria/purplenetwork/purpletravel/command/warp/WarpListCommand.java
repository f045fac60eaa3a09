/*
 * Lists the warps the viewer may use as a paginated chat list. The command only parses an optional
 * page number and delegates to show, which is public and static so other commands can reuse it.
 * show fetches all warps and keeps those that pass canUse. It numbers the kept warps from 1 into
 * chat entries and passes them to ChatList with the page and a "/warplist %page%" command
 * template.
 */
package fr.pririria.purplenetwork.purpletravel.command.warp;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.Warp;
import fr.pririria.purplenetwork.purpletravel.ui.ChatList;
import fr.pririria.purplenetwork.purpletravel.ui.Menus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/**
 * /warplist — paginated chat list of the server warps the player can use.
 */
public class WarpListCommand extends PTCommand {

    public WarpListCommand(PurpleTravel plugin) {
        super(plugin, "warplist", "purpletravel.command.warplist", false);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        // Page 1 is the default when no argument is given.
        int page = 1;
        if (args.length >= 1) {
            page = parsePage(args[0]);
            // Any parsed value below 1 is refused, and the message echoes the typed text.
            if (page < 1) {
                sender.sendMessage(locales().get("common.invalid-page", "PAGE", args[0]));
                return;
            }
        }
        show(plugin, sender, page);
    }

    /** Sends the warp list to {@code viewer} for a given page. */
    public static void show(PurpleTravel plugin, CommandSender viewer, int page) {
        plugin.getWarpService().getWarps().thenAccept(warps -> {
            List<Warp> visible = warps.stream()
                    .filter(warp -> plugin.getWarpService().canUse(viewer, warp))
                    .toList();
            // An empty filtered list gets its own message instead of an empty page.
            if (visible.isEmpty()) {
                viewer.sendMessage(plugin.getLocales().get("warplist.empty"));
                return;
            }
            List<Component> entries = new ArrayList<>();
            // Numbering follows the filtered list, so hidden warps leave no gaps: if a viewer can
            // use only the first and third of three warps, they are numbered 1 and 2.
            int index = 1;
            for (Warp warp : visible) {
                entries.add(Menus.warpEntry(plugin, warp, index++, viewer));
            }
            // The header gets an empty placeholder map.
            ChatList.send(plugin.getLocales(), viewer, "warplist.header", new HashMap<>(), entries, page,
                    "/warplist %page%");
        });
    }
}
