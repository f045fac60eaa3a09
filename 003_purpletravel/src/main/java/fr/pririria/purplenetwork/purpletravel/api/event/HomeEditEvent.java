/*
 * Reports a home already holding its new value together with which of four properties changed, and
 * lets Bukkit listeners veto it through the cancel flag. The home and the edit type are fixed at
 * construction; only the flag changes during dispatch.
 */
package fr.pririria.purplenetwork.purpletravel.api.event;

import fr.pririria.purplenetwork.purpletravel.model.Home;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after a home is changed in memory and before it is saved; cancelling reverts the change.
 */
public class HomeEditEvent extends Event implements Cancellable {

    /** The property being edited. */
    public enum EditType { RENAME, DESCRIPTION, RELOCATE, PRIVACY }

    /**
     * Single list shared by all instances, found by Bukkit through getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Home home;
    /**
     * One of RENAME, DESCRIPTION, RELOCATE or PRIVACY; tells listeners which field of the home
     * holds the new value.
     */
    private final EditType editType;
    private boolean cancelled;

    public HomeEditEvent(Home home, EditType editType) {
        this.home = home;
        this.editType = editType;
    }

    public Home getHome() {
        return home;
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
