/*
 * Looks a warp up by its first argument. With only the name it opens the edit menu; otherwise the
 * second argument selects rename, description or relocate. Each edit is a warp service call whose
 * boolean result decides whether a confirmation is sent. Rename first checks that the new name is
 * valid and not held by a different warp. Tab completion suggests warp names for the first
 * argument and the three subcommand words for the second.
 */
package fr.pririria.purplenetwork.purpletravel.command.warp;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.Warp;
import fr.pririria.purplenetwork.purpletravel.ui.Menus;
import fr.pririria.purplenetwork.purpletravel.util.Text;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /editwarp &lt;name&gt; — opens the warp edit menu, or edits a warp directly:
 * <ul>
 *   <li>{@code /editwarp &lt;name&gt; rename &lt;new&gt;}</li>
 *   <li>{@code /editwarp &lt;name&gt; description [text]} (no text clears it)</li>
 *   <li>{@code /editwarp &lt;name&gt; relocate}</li>
 * </ul>
 */
public class EditWarpCommand extends PTCommand {

    public EditWarpCommand(PurpleTravel plugin) {
        super(plugin, "editwarp", "purpletravel.command.editwarp", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        if (args.length == 0) {
            player.sendMessage(locales().get("editwarp.usage"));
            return;
        }
        String name = args[0];
        plugin.getWarpService().getWarp(name).thenAccept(found -> {
            if (found.isEmpty()) {
                player.sendMessage(locales().get("warp.not-found", "WARP", name));
                return;
            }
            Warp warp = found.get();
            if (args.length == 1) {
                Menus.sendWarpEditMenu(plugin, player, warp);
                return;
            }
            // Locale.ROOT keeps the lowercasing independent of the server's default locale, so
            // "RELOCATE" and "relocate" match the same case.
            switch (args[1].toLowerCase(Locale.ROOT)) {
                case "rename" -> rename(player, warp, args);
                case "description" -> describe(player, warp, args);
                // The target is the player's location when the lookup callback runs, not when the
                // command was typed.
                case "relocate" -> plugin.getWarpService().relocate(warp, player.getLocation())
                        .thenAccept(done -> {
                            if (done) player.sendMessage(locales().get("editwarp.relocated", "WARP", warp.getName()));
                        });
                default -> player.sendMessage(locales().get("editwarp.usage"));
            }
        });
    }

    private void rename(Player player, Warp warp, String[] args) {
        // A missing new name and an invalid one share the same message.
        if (args.length < 3 || !Text.isValidName(args[2])) {
            player.sendMessage(locales().get("setwarp.invalid-name"));
            return;
        }
        String newName = args[2];
        plugin.getWarpService().getWarp(newName).thenAccept(existing -> {
            // Comparing UUIDs lets a warp keep a name that resolves to itself, while a name held
            // by another warp is refused.
            if (existing.isPresent() && !existing.get().getUuid().equals(warp.getUuid())) {
                player.sendMessage(locales().get("setwarp.name-taken", "WARP", newName));
                return;
            }
            // Read before the rename call so the confirmation can report the name it had before.
            String old = warp.getName();
            plugin.getWarpService().rename(warp, newName).thenAccept(done -> {
                if (done) player.sendMessage(locales().get("editwarp.renamed", "OLD", old, "NEW", newName));
            });
        });
    }

    private void describe(Player player, Warp warp, String[] args) {
        // Everything after the subcommand is joined with single spaces, e.g. "/editwarp spawn
        // description Main hub" gives args [spawn, description, Main, hub], and copyOfRange(2, 4)
        // yields "Main hub". With no text the value is null, which asks the service to clear the
        // description.
        String description = args.length >= 3 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
        plugin.getWarpService().setDescription(warp, description).thenAccept(done -> {
            if (!done) return;
            // The null check picks the cleared message over the set message.
            player.sendMessage(locales().get(description == null
                    ? "editwarp.description-cleared" : "editwarp.description-set", "WARP", warp.getName()));
        });
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return filter(plugin.getWarpService().tabNames(sender), args);
        }
        if (args.length == 2) {
            // No suggestions are offered from the third argument on.
            return filter(List.of("rename", "description", "relocate"), args);
        }
        return List.of();
    }
}
