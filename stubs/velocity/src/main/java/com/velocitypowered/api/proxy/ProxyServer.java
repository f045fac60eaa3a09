// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/** The proxy, as handed to plug-ins. */
public interface ProxyServer {

    Optional<Player> getPlayer(String username);

    Optional<Player> getPlayer(UUID uuid);

    Collection<Player> getAllPlayers();

    ConsoleCommandSource getConsoleCommandSource();

    EventManager getEventManager();

    CommandManager getCommandManager();

    Scheduler getScheduler();
}
