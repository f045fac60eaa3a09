/*
 * Carries a player and the random location chosen for them through the Bukkit event bus, with a
 * cancel flag. Listeners may replace the location; there is no teleport type, since this event
 * concerns random teleports only.
 */
package fr.pririria.purplenetwork.purpletravel.api.event;

import fr.pririria.purplenetwork.purpletravel.model.Position;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a random location is found, before the timed teleport starts.
 */
public class RandomTeleportEvent extends Event implements Cancellable {

    /**
     * Shared handler list, returned by both getHandlers and getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    /**
     * Mutable so setTarget can change where the player is sent.
     */
    private Position target;
    private boolean cancelled;

    public RandomTeleportEvent(Player player, Position target) {
        this.player = player;
        this.target = target;
    }

    public Player getPlayer() {
        return player;
    }

    public Position getTarget() {
        return target;
    }

    /**
     * Any Position is accepted, null included.
     */
    public void setTarget(Position target) {
        this.target = target;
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
