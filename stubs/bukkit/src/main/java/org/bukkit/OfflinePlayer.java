// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    Player getPlayer();
}
