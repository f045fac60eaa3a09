/*
 * Wraps the warp about to be deleted together with a cancel flag for Bukkit listeners; the warp
 * reference cannot be replaced.
 */
package fr.pririria.purplenetwork.purpletravel.api.event;

import fr.pririria.purplenetwork.purpletravel.model.Warp;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a warp is deleted.
 */
public class WarpDeleteEvent extends Event implements Cancellable {

    /**
     * Shared handler list, reached by Bukkit through the static getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Warp warp;
    private boolean cancelled;

    public WarpDeleteEvent(Warp warp) {
        this.warp = warp;
    }

    public Warp getWarp() {
        return warp;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
