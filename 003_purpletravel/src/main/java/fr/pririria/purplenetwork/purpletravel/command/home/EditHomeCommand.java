/*
 * Changes one home's name, description, location or public/private status, or opens its edit menu
 * when no property is named. run resolves the owner (the sender, or another player from the
 * "Owner.home" form with the extra permission) and passes control to edit. edit loads the home,
 * refuses inactive ones and dispatches on the second argument to one handler per property. Each
 * handler replies only once the home service's future reports success. Making a home public is the
 * only path that checks a limit and charges through the economy service, and the limit is checked
 * before any money moves.
 */
package fr.pririria.purplenetwork.purpletravel.command.home;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.Home;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;
import fr.pririria.purplenetwork.purpletravel.ui.Menus;
import fr.pririria.purplenetwork.purpletravel.util.Text;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class EditHomeCommand extends PTCommand {

    public EditHomeCommand(PurpleTravel plugin) {
        super(plugin, "edithome", "purpletravel.command.edithome", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        if (args.length == 0) {
            player.sendMessage(locales().get("edithome.usage"));
            return;
        }
        String argument = args[0];
        if (argument.contains(".")) {
            // Editing someone else's home requires the 'other' permission.
            if (!player.hasPermission("purpletravel.command.edithome.other")) {
                player.sendMessage(locales().get("common.no-permission"));
                return;
            }
            // Splits at the first dot: "Steve.base" gives owner "Steve" and home "base"; the whole
            // argument is kept as homeId for messages and the menu.
            String ownerName = argument.substring(0, argument.indexOf('.'));
            String homeName = argument.substring(argument.indexOf('.') + 1);
            plugin.getUserService().findUser(ownerName).thenAccept(user -> {
                if (user.isEmpty()) {
                    player.sendMessage(locales().get("common.player-not-found", "TARGET", ownerName));
                    return;
                }
                edit(player, user.get().getUuid(), homeName, argument, args);
            });
        } else {
            edit(player, player.getUniqueId(), argument, argument, args);
        }
    }

    /**
     * homeName is the lookup key and homeId the text shown back, which for another player's home
     * still carries the owner prefix.
     */
    private void edit(Player player, UUID owner, String homeName, String homeId, String[] args) {
        plugin.getHomeService().getHome(owner, homeName).thenAccept(found -> {
            if (found.isEmpty()) {
                player.sendMessage(locales().get("home.not-found", "HOME", homeId));
                return;
            }
            Home home = found.get();
            // Inactive homes cannot be edited at all, whichever property was requested.
            if (!home.isActive()) {
                player.sendMessage(locales().get("home.inactive", "HOME", home.getName()));
                return;
            }
            // No property given: open the home edit menu instead.
            if (args.length == 1) {
                Menus.sendHomeEditMenu(plugin, player, home, homeId);
                return;
            }
            // The property word is lower-cased with the ROOT locale, so "Rename" and "RENAME" both
            // match; an unknown word re-sends the usage line.
            switch (args[1].toLowerCase(Locale.ROOT)) {
                case "rename" -> rename(player, home, args);
                case "description" -> describe(player, home, args);
                case "relocate" -> relocate(player, home);
                case "privacy" -> privacy(player, owner, home, args);
                default -> player.sendMessage(locales().get("edithome.usage"));
            }
        });
    }

    private void rename(Player player, Home home, String[] args) {
        // A missing name and an invalid one both get the same message key that sethome uses.
        if (args.length < 3 || !Text.isValidName(args[2])) {
            player.sendMessage(locales().get("sethome.invalid-name"));
            return;
        }
        String newName = args[2];
        plugin.getHomeService().getHomes(home.getOwnerUuid()).thenAccept(homes -> {
            // The clash test ignores case but skips the home itself by UUID, so renaming "base" to
            // "Base" is allowed while taking another home's name is not.
            if (homes.stream().anyMatch(h -> h.getName().equalsIgnoreCase(newName)
                    && !h.getUuid().equals(home.getUuid()))) {
                player.sendMessage(locales().get("sethome.name-taken", "HOME", newName));
                return;
            }
            // Read before the rename call so the message can show the previous name next to the
            // new one.
            String old = home.getName();
            plugin.getHomeService().rename(home, newName).thenAccept(done -> {
                if (done) player.sendMessage(locales().get("edithome.renamed", "OLD", old, "NEW", newName));
            });
        });
    }

    private void describe(Player player, Home home, String[] args) {
        // Description is free-text, hence allowed to contain spaces.
        String description = args.length >= 3 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
        plugin.getHomeService().setDescription(home, description).thenAccept(done -> {
            if (!done) return;
            // The same null test picks the cleared or the set message.
            player.sendMessage(locales().get(description == null
                    ? "edithome.description-cleared" : "edithome.description-set", "HOME", home.getName()));
        });
    }

    private void relocate(Player player, Home home) {
        plugin.getHomeService().relocate(home, player.getLocation()).thenAccept(done -> {
            if (done) player.sendMessage(locales().get("edithome.relocated", "HOME", home.getName()));
        });
    }

    /** Explicit privacy when an argument is given, otherwise toggles. */
    private void privacy(Player player, UUID owner, Home home, String[] args) {
        // This permission is required in both directions, including making a home private.
        if (!player.hasPermission("purpletravel.command.edithome.public")) {
            player.sendMessage(locales().get("common.no-permission"));
            return;
        }
        // With a third argument only "public" means public; "private" or any other word means
        // private. Without one, the current state is flipped.
        boolean makePublic = args.length >= 3 ? args[2].equalsIgnoreCase("public") : !home.isPublic();
        // Asking for the state the home already has only reports that state, with no charge and no
        // service call.
        if (makePublic == home.isPublic()) {
            player.sendMessage(locales().get(makePublic
                    ? "edithome.privacy-public" : "edithome.privacy-private", "HOME", home.getName()));
            return;
        }
        if (makePublic) {
            // Enforce the public-home limit before charging.
            plugin.getHomeService().getHomes(owner).thenAccept(homes -> {
                // Public homes are counted among the owner's homes, but the cap comes from the
                // sender's permissions, so when editing another player's home the editor's cap
                // applies. Example: with a cap of 2 and the owner already holding 2 public homes,
                // the request is refused.
                long publicCount = homes.stream().filter(Home::isPublic).count();
                int maxPublic = plugin.getHomeService().getMaxPublicHomes(player);
                if (publicCount >= maxPublic) {
                    player.sendMessage(locales().get("edithome.public-limit", "LIMIT", String.valueOf(maxPublic)));
                    return;
                }
                // A failed charge returns here without a message from this method, and the privacy
                // is left unchanged.
                if (!plugin.getEconomyService().charge(player, TransactionAction.MAKE_HOME_PUBLIC)) return;
                plugin.getHomeService().setPrivacy(home, true).thenAccept(done -> {
                    if (done) player.sendMessage(locales().get("edithome.privacy-public", "HOME", home.getName()));
                });
            });
        } else {
            // Going private has no charge and no limit.
            plugin.getHomeService().setPrivacy(home, false).thenAccept(done -> {
                if (done) player.sendMessage(locales().get("edithome.privacy-private", "HOME", home.getName()));
            });
        }
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) return List.of();
        // Only the sender's own home names are offered; the "Owner.home" form is not completed.
        if (args.length == 1) return filter(plugin.getHomeService().tabNames(player), args);
        if (args.length == 2) return filter(List.of("rename", "description", "relocate", "privacy"), args);
        if (args.length == 3 && args[1].equalsIgnoreCase("privacy")) return filter(List.of("public", "private"), args);
        return List.of();
    }
}
