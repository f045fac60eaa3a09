/*
 * Teleports the caller to the position stored for a player under the OFFLINE key. The user lookup
 * and the database read both run as futures. The user record supplies the UUID for the query and
 * the username used in messages. The final teleport is handed to the plugin's main executor.
 */
package fr.pririria.purplenetwork.purpletravel.command.teleport;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.TeleportType;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /tpoffline <player>} — teleports the caller to a player's stored
 * offline position.
 */
public class TpOfflineCommand extends PTCommand {

    public TpOfflineCommand(PurpleTravel plugin) {
        super(plugin, "tpoffline", "purpletravel.command.tpoffline", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        if (args.length != 1) {
            player.sendMessage(locales().get("tpoffline.usage"));
            return;
        }
        String targetName = args[0];

        plugin.getUserService().findUser(targetName).thenAccept(user -> {
            if (user.isEmpty()) {
                player.sendMessage(locales().get("common.player-not-found", "TARGET", targetName));
                return;
            }
            // The stored username, not the typed argument, is used in the messages that follow.
            String username = user.get().getUsername();
            // The read runs through plugin.supplyAsync. Then thenAcceptAsync with the main
            // executor moves the messages and the teleport onto that executor instead of the
            // thread that finished the read.
            plugin.supplyAsync(() -> plugin.getDatabase()
                            .getUserPosition(user.get().getUuid(), "OFFLINE"))
                    .thenAcceptAsync(position -> {
                        // A known user with no stored offline position gets its own message,
                        // distinct from an unknown name.
                        if (position.isEmpty()) {
                            player.sendMessage(locales().get("tpoffline.no-position", "TARGET", username));
                            return;
                        }
                        player.sendMessage(locales().get("tpoffline.success", "TARGET", username));
                        plugin.getTeleportService().instantTeleport(player, position.get(), TeleportType.OFFLINE);
                    }, plugin.getMainExecutor());
        });
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return filter(plugin.getUserService().tabCompleteNames(), args);
        }
        return List.of();
    }
}
