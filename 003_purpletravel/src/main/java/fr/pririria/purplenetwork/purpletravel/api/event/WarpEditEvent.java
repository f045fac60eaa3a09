/*
 * Reports a warp already holding its new value together with which of three properties changed,
 * and lets Bukkit listeners veto it through the cancel flag. Warps have no PRIVACY edit, unlike
 * homes.
 */
package fr.pririria.purplenetwork.purpletravel.api.event;

import fr.pririria.purplenetwork.purpletravel.model.Warp;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after a warp is changed in memory and before it is saved; cancelling reverts the change.
 */
public class WarpEditEvent extends Event implements Cancellable {

    /** The property being edited. */
    public enum EditType { RENAME, DESCRIPTION, RELOCATE }

    /**
     * Shared by every instance, returned by both getHandlers and getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Warp warp;
    /**
     * One of RENAME, DESCRIPTION or RELOCATE; fixed at construction.
     */
    private final EditType editType;
    private boolean cancelled;

    public WarpEditEvent(Warp warp, EditType editType) {
        this.warp = warp;
        this.editType = editType;
    }

    public Warp getWarp() {
        return warp;
    }

    public EditType getEditType() {
        return editType;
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
