/*
 * Carries a pending home creation through the Bukkit event bus: owner UUID and name, home name, a
 * replaceable position and a cancel flag. Every listener sees the same instance, so a position set
 * by one listener is what later listeners read.
 */
package fr.pririria.purplenetwork.purpletravel.api.event;

import fr.pririria.purplenetwork.purpletravel.model.Position;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a home is created. Listeners may cancel it or replace its position.
 */
public class HomeCreateEvent extends Event implements Cancellable {

    /**
     * One list shared by all instances; Bukkit reaches it through the static getHandlerList, and
     * getHandlers returns the same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID owner;
    private final String ownerName;
    private final String name;
    /**
     * Not final, so setPosition can replace it after construction.
     */
    private Position position;
    private boolean cancelled;

    public HomeCreateEvent(UUID owner, String ownerName, String name, Position position) {
        this.owner = owner;
        this.ownerName = ownerName;
        this.name = name;
        this.position = position;
    }

    public UUID getOwner() {
        return owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getName() {
        return name;
    }

    public Position getPosition() {
        return position;
    }

    /**
     * No null check; whatever is passed is stored as the new position.
     */
    public void setPosition(Position position) {
        this.position = position;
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
