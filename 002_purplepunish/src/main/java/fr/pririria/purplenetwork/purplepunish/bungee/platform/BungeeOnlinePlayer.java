/*
 * Adapts a connected BungeeCord player to the common OnlinePlayer interface. Messages are sent one
 * chat line per newline, kicks become a disconnect with a coloured reason, and the address is
 * reported as IP text.
 */
package fr.pririria.purplenetwork.purplepunish.bungee.platform;

import fr.pririria.purplenetwork.purplepunish.common.platform.OnlinePlayer;

import java.util.UUID;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/** BungeeOnlinePlayer -- {@link ProxiedPlayer} bridged to {@link OnlinePlayer}. */
public final class BungeeOnlinePlayer implements OnlinePlayer {

    private final ProxiedPlayer player;

    public BungeeOnlinePlayer(ProxiedPlayer player) {
        this.player = player;
    }

    @Override public String getName() { return player.getName(); }
    @Override public UUID getUniqueId() { return player.getUniqueId(); }
    @Override public boolean hasPermission(String permission) { return player.hasPermission(permission); }
    @Override public void sendMessage(String message) {
        // The message is split on newlines as in BungeeAudience, and each line is parsed from §
        // codes on its own.
        for (String line : message.split("\n")) {
            player.sendMessage(TextComponent.fromLegacyText(line));
        }
    }

    /** The multi-line reason becomes the disconnect screen. */
    @Override public void kick(String reason) { player.disconnect(TextComponent.fromLegacyText(reason)); }

    /**
     * getAddress is deprecated in the BungeeCord API, and the annotation only silences that
     * warning; getHostAddress returns the literal IP text without a DNS lookup.
     */
    @SuppressWarnings("deprecation")
    @Override public String getIpAddress() { return player.getAddress().getAddress().getHostAddress(); }
}
