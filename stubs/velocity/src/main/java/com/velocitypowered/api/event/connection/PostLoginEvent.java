// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

import java.util.Objects;

/** Fired once a player has logged in to the proxy. */
public final class PostLoginEvent {

    private final Player player;

    public PostLoginEvent(Player player) {
        this.player = Objects.requireNonNull(player, "player");
    }

    public Player getPlayer() {
        return player;
    }
}
