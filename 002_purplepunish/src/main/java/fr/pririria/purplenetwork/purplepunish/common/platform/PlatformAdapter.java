package fr.pririria.purplenetwork.purplepunish.common.platform;

import java.io.File;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * Thin abstraction over Bukkit / BungeeCord / Velocity so the common modules
 * never import platform API directly.
 */
public interface PlatformAdapter {

    /**
     * Callers can use getType().isProxy() to tell proxy behaviour from backend-server behaviour.
     */
    PlatformType getType();

    Logger getLogger();

    File getDataFolder();

    // Players
    Optional<OnlinePlayer> getOnlinePlayer(UUID uuid);

    Optional<OnlinePlayer> getOnlinePlayer(String name);

    Collection<OnlinePlayer> getOnlinePlayers();

    // Lookups between player names and UUIDs; an empty Optional when unknown.
    CompletableFuture<Optional<UUID>> lookupUuid(String name);

    /**
     * Both lookups are asynchronous. An unknown player completes with an empty Optional rather
     * than failing.
     */
    CompletableFuture<Optional<String>> lookupName(UUID uuid);

    // Broadcast
    void broadcastToPermission(String permission, String message);

    // Console audience
    Audience getConsole();

    // Scheduler
    void runAsync(Runnable task);

    void runSync(Runnable task);
}
