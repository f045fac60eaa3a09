// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
