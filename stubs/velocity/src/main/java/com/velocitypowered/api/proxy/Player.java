// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/** A player connected to the proxy. */
public interface Player extends CommandSource {

    String getUsername();

    UUID getUniqueId();

    InetSocketAddress getRemoteAddress();

    void disconnect(Component reason);
}
