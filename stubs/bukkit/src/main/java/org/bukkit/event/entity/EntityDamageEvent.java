// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    /**
     * Returns the raw damage in this stub, unlike Bukkit, which gives the damage after all its
     * modifiers are applied.
     */
    public double getFinalDamage() { return damage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }

    public enum DamageCause { CUSTOM, ENTITY_ATTACK }
}
