/*
 * Summons a named player to the caller's current position. A player online here is teleported at
 * once. Otherwise, in cross-server mode with a broker present, a TELEPORT_PLAYER message carrying
 * the caller's position is sent to the server where the player is found. The position is captured
 * before the lookup, so the local and remote paths use the same destination.
 */
package fr.pririria.purplenetwork.purpletravel.command.teleport;

import com.google.gson.JsonObject;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.model.TeleportType;
import fr.pririria.purplenetwork.purpletravel.network.Message;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /tphere <player>} — summons a player to the caller.
 *
 * <p>Works cross-server: if the target is connected elsewhere on the network,
 * its server is asked to teleport them, carrying the caller's exact position.</p>
 */
public class TpHereCommand extends PTCommand {

    public TpHereCommand(PurpleTravel plugin) {
        super(plugin, "tphere", "purpletravel.command.tphere", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        if (args.length != 1) {
            player.sendMessage(locales().get("tphere.usage"));
            return;
        }
        String targetName = args[0];
        // Naming oneself is refused, compared without case.
        if (player.getName().equalsIgnoreCase(targetName)) {
            player.sendMessage(locales().get("tphere.self"));
            return;
        }

        // The position is tagged with this server's name, and the same object is serialised into
        // the remote payload.
        Position here = Position.of(player.getLocation(), plugin.getServerName());
        Player target = Bukkit.getPlayerExact(targetName);

        if (target != null) {
            player.sendMessage(locales().get("tphere.success", "TARGET", target.getName()));
            plugin.getTeleportService().instantTeleport(target, here, TeleportType.TP);
            return;
        }

        String server = plugin.isCrossServer() ? plugin.getUserService().findServerOf(targetName) : null;
        // If cross-server mode is off, no server is found, or no broker exists, the player is
        // reported as not found. Success is reported once the message is sent, not when the
        // teleport completes.
        if (server != null && plugin.getBroker() != null) {
            JsonObject payload = new JsonObject();
            payload.addProperty("player", targetName);
            payload.add("position", here.toJson());
            plugin.getBroker().send(plugin.getBroker().create(
                    Message.Type.TELEPORT_PLAYER,
                    server, payload));
            player.sendMessage(locales().get("tphere.success", "TARGET",
                    plugin.getUserService().resolveName(targetName)));
        } else {
            player.sendMessage(locales().get("common.player-not-found", "TARGET", targetName));
        }
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return filter(plugin.getUserService().tabCompleteNames(), args);
        }
        return List.of();
    }
}
