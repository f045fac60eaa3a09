// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open inventory window (an interface, as in Paper 1.21). */
public interface InventoryView {
    Inventory getTopInventory();
    HumanEntity getPlayer();
}
