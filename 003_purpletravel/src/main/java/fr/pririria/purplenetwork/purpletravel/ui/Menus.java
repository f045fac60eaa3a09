/*
 * Builds placeholder maps for homes and warps and turns them into clickable chat components: list
 * entries that run a teleport command when clicked, optional button rows and the edit menus. Each
 * builder fills a map from homePlaceholders or warpPlaceholders, adds keys such as INDEX, and
 * renders a locale entry whose hover is a locale list rendered with the same map. Delete buttons
 * use suggest, so the command lands in the chat box and needs a further confirmation instead of
 * running at once.
 */
package fr.pririria.purplenetwork.purpletravel.ui;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.model.Home;
import fr.pririria.purplenetwork.purpletravel.model.Warp;
import fr.pririria.purplenetwork.purpletravel.util.Text;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.command.CommandSender;

/**
 * Interactive menus and list entries for homes and warps. Entry formats and hover
 * texts come from the locales so everything stays translatable.
 */
public final class Menus {
    private Menus() {
    }

    /**
     * A null owner shows as "?" and a null server as "-"; description, privacy, status and dates
     * are formatted through the locales.
     */
    public static Map<String, String> homePlaceholders(PurpleTravel plugin, Home home) {
        Map<String, String> ph = Text.ph(
                "HOME", home.getName(),
                "OWNER", home.getOwnerName() == null ? "?" : home.getOwnerName(),
                "DESCRIPTION", plugin.getLocales().description(home.getDescription()),
                "WORLD", home.getPosition().getWorldName(),
                "SERVER", home.getPosition().getServerName() == null ? "-" : home.getPosition().getServerName(),
                "X", Text.coord(home.getPosition().getX()),
                "Y", Text.coord(home.getPosition().getY()),
                "Z", Text.coord(home.getPosition().getZ()),
                "PRIVACY", plugin.getLocales().privacy(home.isPublic()),
                "STATUS", plugin.getLocales().status(home.isActive()),
                "CREATED", plugin.getLocales().date(home.getCreatedAt()),
                "UPDATED", plugin.getLocales().date(home.getUpdatedAt()));
        // The map from Text.ph must be mutable, because put is called here and by the entry
        // builders; private homes get an empty PUBLIC_TAG so the template still resolves.
        ph.put("PUBLIC_TAG", home.isPublic() ? plugin.getLocales().raw("homelist.public-tag") : "");
        return ph;
    }

    public static Map<String, String> warpPlaceholders(PurpleTravel plugin, Warp warp) {
        // Warps have no owner, privacy, status or PUBLIC_TAG keys, so warp templates can only use
        // the keys listed here plus INDEX.
        return Text.ph(
                "WARP", warp.getName(),
                "DESCRIPTION", plugin.getLocales().description(warp.getDescription()),
                "WORLD", warp.getPosition().getWorldName(),
                "SERVER", warp.getPosition().getServerName() == null ? "-" : warp.getPosition().getServerName(),
                "X", Text.coord(warp.getPosition().getX()),
                "Y", Text.coord(warp.getPosition().getY()),
                "Z", Text.coord(warp.getPosition().getZ()),
                "CREATED", plugin.getLocales().date(warp.getCreatedAt()),
                "UPDATED", plugin.getLocales().date(warp.getUpdatedAt()));
    }

    /**
     * Builds a hover component from a locale list key.
     */
    public static Component hover(PurpleTravel plugin, String key, Map<String, String> placeholders) {
        // Each line of the locale list is rendered with the placeholders and then joined by
        // newlines into one component that showText can use.
        List<Component> lines = plugin.getLocales().getList(key, placeholders);
        return Component.join(JoinConfiguration.newlines(), lines);
    }

    /**
     * One home list line, optionally followed by the teleport/edit/delete buttons.
     */
    public static Component homeEntry(PurpleTravel plugin, Home home, int index, boolean own, boolean buttons) {
        Map<String, String> ph = homePlaceholders(plugin, home);
        ph.put("INDEX", String.valueOf(index));
        // The viewer's own homes are addressed by bare name, other players' homes by their
        // identifier; the teleport command below makes the same choice.
        String homeId = own ? home.getName() : home.getIdentifier();
        String teleportCommand = own ? "/home " + home.getName() : "/home " + home.getIdentifier();

        Component entry = plugin.getLocales().getNoPrefix("homelist.entry", ph)
                .hoverEvent(HoverEvent.showText(hover(plugin, "homelist.entry-hover", ph)))
                .clickEvent(ClickEvent.runCommand(teleportCommand));

        // The buttons repeat the entry's teleport command and target the same home key for
        // /edithome and /delhome.
        if (buttons) {
            entry = entry
                    .append(Component.text(" "))
                    .append(Buttons.run(plugin.getLocales(), "teleport", teleportCommand))
                    .append(Component.text(" "))
                    .append(Buttons.run(plugin.getLocales(), "edit", "/edithome " + homeId))
                    .append(Component.text(" "))
                    .append(Buttons.suggest(plugin.getLocales(), "delete", "/delhome " + homeId));
        }
        return entry;
    }

    public static Component publicHomeEntry(PurpleTravel plugin, Home home, int index) {
        Map<String, String> ph = homePlaceholders(plugin, home);
        ph.put("INDEX", String.valueOf(index));
        // Public entries use their own line format but share the home hover, and they teleport
        // through /phome with the identifier.
        return plugin.getLocales().getNoPrefix("phomelist.entry", ph)
                .hoverEvent(HoverEvent.showText(hover(plugin, "homelist.entry-hover", ph)))
                .clickEvent(ClickEvent.runCommand("/phome " + home.getIdentifier()));
    }

    public static Component warpEntry(PurpleTravel plugin, Warp warp, int index, CommandSender viewer) {
        Map<String, String> ph = warpPlaceholders(plugin, warp);
        ph.put("INDEX", String.valueOf(index));

        Component entry = plugin.getLocales().getNoPrefix("warplist.entry", ph)
                .hoverEvent(HoverEvent.showText(hover(plugin, "warplist.entry-hover", ph)))
                .clickEvent(ClickEvent.runCommand("/warp " + warp.getName()));

        // Only viewers with the editwarp permission get the button row; the entry itself is
        // clickable for everyone.
        if (viewer.hasPermission("purpletravel.command.editwarp")) {
            entry = entry
                    .append(Component.text(" "))
                    .append(Buttons.run(plugin.getLocales(), "teleport", "/warp " + warp.getName()))
                    .append(Component.text(" "))
                    .append(Buttons.run(plugin.getLocales(), "edit", "/editwarp " + warp.getName()))
                    .append(Component.text(" "))
                    .append(Buttons.suggest(plugin.getLocales(), "delete", "/delwarp " + warp.getName()));
        }
        return entry;
    }

    /**
     * Interactive /edithome menu: buttons for each editable property.
     */
    public static void sendHomeEditMenu(PurpleTravel plugin, CommandSender viewer, Home home, String homeId) {
        // The same placeholder map feeds both the header and the info lists; homeId comes from the
        // caller and is placed unchanged into every button command.
        Map<String, String> ph = homePlaceholders(plugin, home);
        for (Component line : plugin.getLocales().getList("edithome.menu-header", ph)) viewer.sendMessage(line);
        for (Component line : plugin.getLocales().getList("edithome.menu-info", ph)) viewer.sendMessage(line);

        // Rename and describe are suggested with a trailing space so the player types the value;
        // relocate and privacy need no argument and run on click.
        viewer.sendMessage(Buttons.suggest(plugin.getLocales(), "rename", "/edithome " + homeId + " rename ")
                .append(Component.text(" "))
                .append(Buttons.suggest(plugin.getLocales(), "describe", "/edithome " + homeId + " description "))
                .append(Component.text(" "))
                .append(Buttons.run(plugin.getLocales(), "relocate", "/edithome " + homeId + " relocate"))
                .append(Component.text(" "))
                .append(Buttons.run(plugin.getLocales(), "privacy", "/edithome " + homeId + " privacy"))
                .append(Component.text(" "))
                .append(Buttons.suggest(plugin.getLocales(), "delete", "/delhome " + homeId)));
        viewer.sendMessage(plugin.getLocales().getNoPrefix("edithome.menu-footer"));
    }

    /**
     * Interactive /editwarp menu: buttons for each editable property.
     */
    public static void sendWarpEditMenu(PurpleTravel plugin, CommandSender viewer, Warp warp) {
        // The warp menu mirrors the home menu but has no privacy button and addresses the warp by
        // its name.
        Map<String, String> ph = warpPlaceholders(plugin, warp);
        for (Component line : plugin.getLocales().getList("editwarp.menu-header", ph)) viewer.sendMessage(line);
        for (Component line : plugin.getLocales().getList("editwarp.menu-info", ph)) viewer.sendMessage(line);

        viewer.sendMessage(Buttons.suggest(plugin.getLocales(), "rename", "/editwarp " + warp.getName() + " rename ")
                .append(Component.text(" "))
                .append(Buttons.suggest(plugin.getLocales(), "describe", "/editwarp " + warp.getName() + " description "))
                .append(Component.text(" "))
                .append(Buttons.run(plugin.getLocales(), "relocate", "/editwarp " + warp.getName() + " relocate"))
                .append(Component.text(" "))
                .append(Buttons.suggest(plugin.getLocales(), "delete", "/delwarp " + warp.getName())));
        viewer.sendMessage(plugin.getLocales().getNoPrefix("editwarp.menu-footer"));
    }
}
