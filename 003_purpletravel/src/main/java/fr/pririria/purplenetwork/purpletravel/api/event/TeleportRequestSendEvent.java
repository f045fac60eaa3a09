/*
 * Wraps a teleport request before delivery together with a cancel flag for Bukkit listeners. The
 * request is final; listeners read it through getRequest but cannot swap it for another.
 */
package fr.pririria.purplenetwork.purpletravel.api.event;

import fr.pririria.purplenetwork.purpletravel.model.TeleportRequest;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a teleport request reaches its target.
 */
public class TeleportRequestSendEvent extends Event implements Cancellable {

    /**
     * Shared by every instance, as Bukkit requires of event classes.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final TeleportRequest request;
    /**
     * Starts false; only setCancelled changes it.
     */
    private boolean cancelled;

    public TeleportRequestSendEvent(TeleportRequest request) {
        this.request = request;
    }

    public TeleportRequest getRequest() {
        return request;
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
