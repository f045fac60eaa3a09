package fr.pririria.purplenetwork.purplepunish.common.platform;

import java.util.UUID;

/**
 * A connected player. Extends {@link Audience} with kicking primitives and IP access.
 */
public interface OnlinePlayer extends Audience {

    @Override
    UUID getUniqueId();

    void kick(String reason);

    /** Returns the player's IP address. */
    String getIpAddress();

    /**
     * Every OnlinePlayer is a player and never the console.
     */
    @Override
    default boolean isPlayer() {
        return true;
    }

    @Override
    default boolean isConsole() {
        return false;
    }
}
