// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on a slot of the top inventory of an open view. */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final int slot;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int slot) {
        super(view);
        this.slot = slot;
    }

    public HumanEntity getWhoClicked() { return getView().getPlayer(); }
    public int getSlot() { return slot; }

    /**
     * Reads only the top inventory and gives null for a slot outside it, unlike Bukkit, which
     * reads the clicked slot of the whole view.
     */
    public ItemStack getCurrentItem() {
        return slot >= 0 && slot < getInventory().getSize() ? getInventory().getItem(slot) : null;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean toCancel) { this.cancelled = toCancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
