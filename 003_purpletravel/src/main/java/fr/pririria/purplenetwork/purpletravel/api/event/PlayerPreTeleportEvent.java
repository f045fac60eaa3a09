/*
 * Carries a player, a destination and the teleport's type through the Bukkit event bus just before
 * the move, with a cancel flag. The player and the type are fixed, while the target may be
 * replaced by any listener, and the last value set is the one left in the event.
 */
package fr.pririria.purplenetwork.purpletravel.api.event;

import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.model.TeleportType;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired just before a player is teleported. Listeners may cancel it or replace the target.
 */
public class PlayerPreTeleportEvent extends Event implements Cancellable {

    /**
     * Shared handler list for all instances, returned by both getHandlers and getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    /**
     * Not final so setTarget can swap it; the player and type stay fixed.
     */
    private Position target;
    private final TeleportType type;
    private boolean cancelled;

    public PlayerPreTeleportEvent(Player player, Position target, TeleportType type) {
        this.player = player;
        this.target = target;
        this.type = type;
    }

    public Player getPlayer() {
        return player;
    }

    public Position getTarget() {
        return target;
    }

    /**
     * Stores the new target without a null check.
     */
    public void setTarget(Position target) {
        this.target = target;
    }

    public TeleportType getType() {
        return type;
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
