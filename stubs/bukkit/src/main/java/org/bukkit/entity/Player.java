// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

/**
 * Only a few of Bukkit's Player methods are declared here; for example, getGameMode and setHealth
 * are missing.
 */
public interface Player extends HumanEntity, OfflinePlayer, PluginMessageRecipient {
    InetSocketAddress getAddress();
    void kickPlayer(String message);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void updateInventory();
    @Override
    Spigot spigot();

    class Spigot extends CommandSender.Spigot {
        @Override
        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
