// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
    @Override
    SkullMeta clone();
}
