/*
 * Bukkit event that carries a teleport request, the responding player and whether the response was
 * an acceptance; any listener may cancel it through the Cancellable flag, which stays readable
 * through isCancelled.
 */
package fr.pririria.purplenetwork.purpletravel.api.event;

import fr.pririria.purplenetwork.purpletravel.model.TeleportRequest;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a player responds (accept/decline) to a teleport request.
 */
public class TeleportRequestRespondEvent extends Event implements Cancellable {

    /**
     * Shared by every instance: Bukkit looks up listeners through the static getHandlerList, so it
     * and getHandlers must return this same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final TeleportRequest request;
    private final Player target;
    private final boolean accepted;
    /**
     * Starts false; unlike the three final fields, it can change after construction.
     */
    private boolean cancelled;

    public TeleportRequestRespondEvent(TeleportRequest request, Player target, boolean accepted) {
        this.request = request;
        this.target = target;
        this.accepted = accepted;
    }

    public TeleportRequest getRequest() {
        return request;
    }

    public Player getTarget() {
        return target;
    }

    public boolean isAccepted() {
        return accepted;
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

    @SuppressWarnings("unused")
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
