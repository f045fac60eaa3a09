/*
 * Dispatches /tp by argument count. One name moves the caller to a player, two names move one
 * player to another, three values move the caller to coordinates, and a name plus three values
 * moves that player to coordinates. Player-to-player moves try a player online here first and fall
 * back to a network lookup only in cross-server mode. A subject on another server is handled by
 * sending a TELEPORT_PLAYER message through the broker to that server. Coordinate moves parse each
 * axis against the subject's current location and keep its facing and world.
 */
package fr.pririria.purplenetwork.purpletravel.command.teleport;

import com.google.gson.JsonObject;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.model.TeleportType;
import fr.pririria.purplenetwork.purpletravel.network.Message;
import fr.pririria.purplenetwork.purpletravel.util.Text;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /tp} — the many faces of teleporting.
 *
 * <ul>
 *   <li>{@code /tp <player>} — teleport to a player (cross-server aware)</li>
 *   <li>{@code /tp <player> <target>} — teleport a player to another</li>
 *   <li>{@code /tp <x> <y> <z>} — teleport to coordinates (supports {@code ~})</li>
 *   <li>{@code /tp <player> <x> <y> <z>} — teleport a player to coordinates</li>
 * </ul>
 */
public class TpCommand extends PTCommand {

    public TpCommand(PurpleTravel plugin) {
        super(plugin, "tp", "purpletravel.command.tp", false);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        switch (args.length) {
            case 1 -> {
                if (sender instanceof Player player) {
                    teleportToPlayer(player, player, args[0], true);
                } else {
                    sender.sendMessage(locales().get("common.player-only"));
                }
            }
            case 2 -> teleportPlayerToPlayer(sender, args[0], args[1]);
            case 3 -> {
                if (sender instanceof Player player) {
                    teleportToCoords(sender, player, args[0], args[1], args[2]);
                } else {
                    sender.sendMessage(locales().get("common.player-only"));
                }
            }
            case 4 -> {
                // The subject must be online on this server; unlike the two-name form, the
                // coordinate form has no cross-server fallback.
                Player subject = Bukkit.getPlayerExact(args[0]);
                if (subject == null) {
                    sender.sendMessage(locales().get("common.player-not-found", "TARGET", args[0]));
                    return;
                }
                teleportToCoords(sender, subject, args[1], args[2], args[3]);
            }
            default -> sender.sendMessage(locales().get("tp.usage"));
        }
    }

    // ---- /tp <player> ----------------------------------------------------

    private void teleportToPlayer(CommandSender feedback, Player subject, String targetName,
                                  boolean self) {
        // A target name equal to the subject's own, ignoring case, is refused before any lookup.
        if (subject.getName().equalsIgnoreCase(targetName)) {
            feedback.sendMessage(locales().get("tp.self"));
            return;
        }

        Player target = Bukkit.getPlayerExact(targetName);

        // A target online here always wins over the network lookup, and its position is tagged
        // with this server's name.
        if (target != null) {
            // Local teleport.
            sendFeedback(feedback, subject, target.getName());
            plugin.getTeleportService().instantTeleport(subject,
                    Position.of(target.getLocation(), plugin.getServerName()), TeleportType.TP);
            return;
        }

        // When cross-server mode is off the lookup is skipped, so a target not online here is
        // reported as not found.
        String server = plugin.isCrossServer()
                ? plugin.getUserService().findServerOf(targetName) : null;
        if (server == null) {
            feedback.sendMessage(locales().get("common.player-not-found", "TARGET", targetName));
            return;
        }

        // The subject teleports INTO the target, so it is the subject that
        // changes server.
        sendFeedback(feedback, subject, plugin.getUserService().resolveName(targetName));
        plugin.getTeleportService().sendToPlayerOnServer(subject, targetName, server);
    }

    // ---- /tp <player> <target> -------------------------------------------

    private void teleportPlayerToPlayer(CommandSender sender, String subjectName, String targetName) {
        // A subject online here reuses the single-target path with the sender receiving feedback;
        // that path also covers a target on another server.
        Player subject = Bukkit.getPlayerExact(subjectName);
        if (subject != null) {
            teleportToPlayer(sender, subject, targetName, false);
            return;
        }

        // The subject must be on another server: ask that server to do it.
        String subjectServer = plugin.isCrossServer()
                ? plugin.getUserService().findServerOf(subjectName) : null;
        // Forwarding needs both a known subject server and a broker; if either is missing, the
        // subject is reported as not found.
        if (subjectServer == null || plugin.getBroker() == null) {
            sender.sendMessage(locales().get("common.player-not-found", "TARGET", subjectName));
            return;
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("player", subjectName);

        // The payload carries one destination: a concrete position when the target is online here,
        // or the target's name when the network lookup finds them elsewhere.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target != null) {
            payload.add("position", Position.of(target.getLocation(), plugin.getServerName()).toJson());
        } else if (plugin.getUserService().findServerOf(targetName) != null) {
            payload.addProperty("target_player", targetName);
        } else {
            sender.sendMessage(locales().get("common.player-not-found", "TARGET", targetName));
            return;
        }

        // The message is addressed to the subject's server, and success is reported as soon as it
        // is sent, without awaiting any reply.
        plugin.getBroker().send(plugin.getBroker().create(
                Message.Type.TELEPORT_PLAYER,
                subjectServer, payload));
        sender.sendMessage(locales().get("tp.success-other",
                "PLAYER", plugin.getUserService().resolveName(subjectName),
                "TARGET", plugin.getUserService().resolveName(targetName)));
    }

    // ---- /tp <x> <y> <z> -------------------------------------------------

    private void teleportToCoords(CommandSender feedback, Player subject, String xs, String ys, String zs) {
        // If any axis fails to parse, including a non-finite result, the whole move is dropped
        // with the usage message.
        double x, y, z;
        try {
            x = parseCoord(xs, subject.getLocation().getX());
            y = parseCoord(ys, subject.getLocation().getY());
            z = parseCoord(zs, subject.getLocation().getZ());
        } catch (NumberFormatException exception) {
            feedback.sendMessage(locales().get("tp.usage"));
            return;
        }

        // Yaw, pitch and world come from the subject, so only the coordinates change. For example,
        // a subject at x 100 given ~5 ends at x 105 in the same world, facing the same way.
        Position position = new Position(x, y, z, subject.getLocation().getYaw(),
                subject.getLocation().getPitch(), subject.getWorld().getName(),
                subject.getWorld().getUID(), plugin.getServerName());

        // Reference comparison: true for a player's /tp x y z, and false for the four-argument
        // form unless a player names themselves.
        if (feedback == subject) {
            feedback.sendMessage(locales().get("tp.success-position",
                    "X", Text.coord(x), "Y", Text.coord(y), "Z", Text.coord(z)));
        } else {
            feedback.sendMessage(locales().get("tp.success-other",
                    "PLAYER", subject.getName(),
                    "TARGET", Text.coord(x) + ", " + Text.coord(y) + ", " + Text.coord(z)));
        }
        plugin.getTeleportService().instantTeleport(subject, position, TeleportType.TP);
    }

    /** Parses a coordinate, honouring the Minecraft {@code ~} relative notation. */
    private double parseCoord(String input, double current) {
        // A bare tilde returns the subject's own coordinate unchanged. From 100, ~-3.5 gives 96.5,
        // while ~abc throws NumberFormatException from parseDouble.
        if (input.equals("~")) {
            return current;
        }
        if (input.startsWith("~")) {
            return finite(current + Double.parseDouble(input.substring(1)));
        }
        return finite(Double.parseDouble(input));
    }

    /** NaN and infinite values, such as "1e999", are refused like any other bad number. */
    private static double finite(double value) {
        if (!Double.isFinite(value)) {
            throw new NumberFormatException("not a finite coordinate: " + value);
        }
        return value;
    }

    private void sendFeedback(CommandSender feedback, Player subject, String targetName) {
        if (feedback == subject) {
            feedback.sendMessage(locales().get("tp.success", "TARGET", targetName));
        } else {
            feedback.sendMessage(locales().get("tp.success-other",
                    "PLAYER", subject.getName(), "TARGET", targetName));
        }
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // Names are offered for the first two arguments, the player slots of the one- and two-name
        // forms; coordinate slots get no suggestions.
        if (args.length <= 2) {
            return filter(plugin.getUserService().tabCompleteNames(), args);
        }
        return List.of();
    }
}
