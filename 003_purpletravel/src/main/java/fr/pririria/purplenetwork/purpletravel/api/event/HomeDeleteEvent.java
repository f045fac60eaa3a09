/*
 * Wraps the home about to be deleted together with a cancel flag that listeners set through the
 * Bukkit event bus; getHome returns the stored instance itself.
 */
package fr.pririria.purplenetwork.purpletravel.api.event;

import fr.pririria.purplenetwork.purpletravel.model.Home;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a home is deleted.
 */
public class HomeDeleteEvent extends Event implements Cancellable {

    /**
     * Shared by every instance and returned by both getHandlers and getHandlerList, as Bukkit
     * requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Home home;
    /**
     * False until a listener calls setCancelled(true); a later listener may set it back.
     */
    private boolean cancelled;

    public HomeDeleteEvent(Home home) {
        this.home = home;
    }

    public Home getHome() {
        return home;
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
