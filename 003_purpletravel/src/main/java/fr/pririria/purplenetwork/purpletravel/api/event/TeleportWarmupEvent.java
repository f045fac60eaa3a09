/*
 * Announces a coming teleport warmup with its player, target, type and length in seconds, and lets
 * Bukkit listeners cancel it or change the length. The player, target and type are fixed; only
 * warmupSeconds and the cancel flag are mutable.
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
 * Fired when a warmup is about to start. Listeners may cancel it or change its length; zero or less teleports at once.
 */
public class TeleportWarmupEvent extends Event implements Cancellable {

    /**
     * Shared handler list for all instances.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Position target;
    private final TeleportType type;
    /**
     * Seconds, not ticks; a listener may set any int, and no range is enforced here.
     */
    private int warmupSeconds;
    private boolean cancelled;

    /**
     * The initial length is stored unchanged, so 0 or a negative value may arrive here as well as
     * come from a listener.
     */
    public TeleportWarmupEvent(Player player, Position target, TeleportType type, int warmupSeconds) {
        this.player = player;
        this.target = target;
        this.type = type;
        this.warmupSeconds = warmupSeconds;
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

    public int getWarmupSeconds() {
        return warmupSeconds;
    }

    /**
     * Accepts negative values as given; for example, setting -5 leaves getWarmupSeconds returning
     * -5.
     */
    public void setWarmupSeconds(int warmupSeconds) {
        this.warmupSeconds = warmupSeconds;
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
