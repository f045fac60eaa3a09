/*
 * Lets a player save their current location as a named home. Argument count and name format are
 * checked at once; the rest runs once the player's homes have loaded. A name already used
 * (ignoring case) is rejected, and so is a home count at or above the maximum. With the economy
 * enabled, reaching the free plus purchased slots charges for one extra slot and records it before
 * the home is created.
 */
package fr.pririria.purplenetwork.purpletravel.command.home;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.SavedUser;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;
import fr.pririria.purplenetwork.purpletravel.util.Text;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetHomeCommand extends PTCommand {

    public SetHomeCommand(PurpleTravel plugin) {
        super(plugin, "sethome", "purpletravel.command.sethome", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        if (args.length != 1) {
            player.sendMessage(locales().get("sethome.usage"));
            return;
        }
        String name = args[0];
        if (!Text.isValidName(name)) {
            player.sendMessage(locales().get("sethome.invalid-name"));
            return;
        }
        plugin.getHomeService().getHomes(player.getUniqueId()).thenAccept(homes -> {
            // Names are compared ignoring case, so an existing "Base" blocks "base".
            if (homes.stream().anyMatch(h -> h.getName().equalsIgnoreCase(name))) {
                player.sendMessage(locales().get("sethome.name-taken", "HOME", name));
                return;
            }
            int max = plugin.getHomeService().getMaxHomes(player);
            // The hard maximum is checked before any payment, so a player already at the limit is
            // never charged.
            if (homes.size() >= max) {
                player.sendMessage(locales().get("sethome.limit-reached", "LIMIT", String.valueOf(max)));
                return;
            }
            // Exceeding the free slots means a paid extra slot: charged up front and persisted.
            // The home is not created when the funds are missing.
            if (plugin.getEconomyService().isEnabled()) {
                SavedUser user = plugin.getUserService().getCached(player.getUniqueId());
                // Example: 2 free slots, 1 purchased and 3 existing homes gives 3 >= 3, so the
                // fourth home costs a slot. With 2 existing homes, no charge is made.
                int purchased = (user == null) ? 0 : user.getHomeSlots();
                int free = plugin.getHomeService().getFreeHomeSlots(player);
                if (homes.size() >= free + purchased) {
                    // A failed charge ends the command here, and this method sends no message.
                    if (!plugin.getEconomyService().chargeSilently(player, TransactionAction.ADDITIONAL_HOME_SLOT)) return;
                    if (user != null) {
                        // The incremented count is saved so the purchased slot still counts on
                        // later calls.
                        user.setHomeSlots(user.getHomeSlots() + 1);
                        plugin.getUserService().saveUser(user);
                    }
                    player.sendMessage(locales().get("sethome.slot-purchased",
                            "AMOUNT", plugin.getEconomyService().format(
                                    plugin.getEconomyService().getCost(TransactionAction.ADDITIONAL_HOME_SLOT))));
                }
            }
            plugin.getHomeService().createHome(player.getUniqueId(), player.getName(), name, player.getLocation())
                    .thenAccept(home -> {
                        // A null home means creation did not succeed, and no confirmation is sent.
                        if (home != null) {
                            player.sendMessage(locales().get("sethome.success", "HOME", home.getName()));
                        }
                    });
        });
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // This command offers no tab suggestions.
        return List.of();
    }
}
