// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A login attempt, fired off the main thread before the player exists; disallow refuses it. */
public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final InetAddress ipAddress;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private String message = "";

    /**
     * The name argument is ignored in this stub, whereas Bukkit keeps it and returns it from
     * getName.
     */
    public AsyncPlayerPreLoginEvent(String name, InetAddress ipAddress, UUID uniqueId) {
        super(true);
        this.ipAddress = ipAddress;
        this.uniqueId = uniqueId;
    }

    public Result getLoginResult() { return result; }
    public String getKickMessage() { return message; }

    public void disallow(Result result, String message) {
        this.result = result;
        this.message = message;
    }

    public InetAddress getAddress() { return ipAddress; }
    public UUID getUniqueId() { return uniqueId; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }
}
