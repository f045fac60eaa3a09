/*
 * Reports a finished teleport: the player, the target and the teleport's type. Every field is
 * final and the class is not Cancellable, so listeners can only read it.
 */
package fr.pririria.purplenetwork.purpletravel.api.event;

import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.model.TeleportType;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired once a player has arrived at a teleport's target.
 */
public class PlayerTeleportCompleteEvent extends Event {

    /**
     * One list for every instance; Bukkit looks it up through the static getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Position target;
    private final TeleportType type;

    public PlayerTeleportCompleteEvent(Player player, Position target, TeleportType type) {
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

    public TeleportType getType() {
        return type;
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
