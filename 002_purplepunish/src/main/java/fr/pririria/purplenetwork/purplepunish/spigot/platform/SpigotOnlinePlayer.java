/*
 * Adapts a Bukkit Player so the shared punishment code can message, check permissions, kick and
 * read the address of an online player; each call goes straight to the wrapped player. A message
 * is split on newlines and each line is sent as its own chat line, while a kick passes the whole
 * reason in one string.
 */
package fr.pririria.purplenetwork.purplepunish.spigot.platform;

import fr.pririria.purplenetwork.purplepunish.common.platform.OnlinePlayer;

import java.util.UUID;

import org.bukkit.entity.Player;

/** SpigotOnlinePlayer -- {@link Player} bridged to {@link OnlinePlayer}. */
public final class SpigotOnlinePlayer implements OnlinePlayer {

    private final Player player;

    public SpigotOnlinePlayer(Player player) {
        this.player = player;
    }

    @Override public String getName() { return player.getName(); }
    @Override public UUID getUniqueId() { return player.getUniqueId(); }
    @Override public boolean hasPermission(String permission) { return player.hasPermission(permission); }
    @Override public void sendMessage(String message) {
        for (String line : message.split("\n")) {
            player.sendMessage(line);
        }
    }

    /** The multi-line reason becomes the kick screen. */
    @Override public void kick(String reason) { player.kickPlayer(reason); }

    @Override public String getIpAddress() { return player.getAddress().getAddress().getHostAddress(); }
}
