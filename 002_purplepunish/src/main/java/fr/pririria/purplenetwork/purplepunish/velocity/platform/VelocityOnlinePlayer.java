/*
 * Adapts a Velocity proxy Player for the shared punishment code. Text arrives with section-sign
 * colour codes, so every string is turned into an Adventure component by the legacy serializer
 * before it is sent. A chat message is split on newlines into one component per line, while the
 * disconnect screen is built from the whole reason at once.
 */
package fr.pririria.purplenetwork.purplepunish.velocity.platform;

import com.velocitypowered.api.proxy.Player;

import fr.pririria.purplenetwork.purplepunish.common.platform.OnlinePlayer;

import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** VelocityOnlinePlayer -- {@link Player} bridged to {@link OnlinePlayer}. */
public final class VelocityOnlinePlayer implements OnlinePlayer {

    /**
     * One serializer is shared by all instances; it reads the section sign as the colour-code
     * marker.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private final Player player;

    public VelocityOnlinePlayer(Player player) {
        this.player = player;
    }

    @Override public String getName() { return player.getUsername(); }
    @Override public UUID getUniqueId() { return player.getUniqueId(); }
    @Override public boolean hasPermission(String permission) { return player.hasPermission(permission); }
    @Override public void sendMessage(String message) {
        for (String line : message.split("\n")) {
            player.sendMessage(LEGACY.deserialize(line));
        }
    }

    /** The multi-line reason becomes the disconnect screen. */
    @Override public void kick(String reason) { player.disconnect(LEGACY.deserialize(reason)); }

    @Override public String getIpAddress() { return player.getRemoteAddress().getAddress().getHostAddress(); }
}
