/*
 * Adapts the shared punishment core to a Bukkit server by answering each request through the
 * wrapped plugin or the static Bukkit API. Players are wrapped in SpigotOnlinePlayer and the
 * console in SpigotAudience, so the core sees only platform-neutral types. Both lookups run inside
 * CompletableFuture.supplyAsync. Each checks the online players first and then falls back to the
 * server's offline player data, and Geyser checks decide when that fallback is skipped.
 */
package fr.pririria.purplenetwork.purplepunish.spigot.platform;

import fr.pririria.purplenetwork.purplepunish.common.geyser.GeyserSupport;
import fr.pririria.purplenetwork.purplepunish.common.platform.Audience;
import fr.pririria.purplenetwork.purplepunish.common.platform.OnlinePlayer;
import fr.pririria.purplenetwork.purplepunish.common.platform.PlatformAdapter;
import fr.pririria.purplenetwork.purplepunish.common.platform.PlatformType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Spigot/Paper {@link PlatformAdapter}.
 */
public final class SpigotPlatformAdapter implements PlatformAdapter {

    private final JavaPlugin plugin;

    public SpigotPlatformAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public PlatformType getType() {
        return PlatformType.SPIGOT;
    }

    @Override
    public Logger getLogger() {
        return plugin.getLogger();
    }

    @Override
    public File getDataFolder() {
        return plugin.getDataFolder();
    }

    @Override
    public Optional<OnlinePlayer> getOnlinePlayer(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        return Optional.ofNullable(p).map(SpigotOnlinePlayer::new);
    }

    @Override
    public Optional<OnlinePlayer> getOnlinePlayer(String name) {
        // getPlayerExact needs the full name, unlike Bukkit.getPlayer(String), which also matches
        // a name prefix.
        Player p = Bukkit.getPlayerExact(name);
        return Optional.ofNullable(p).map(SpigotOnlinePlayer::new);
    }

    @Override
    public Collection<OnlinePlayer> getOnlinePlayers() {
        // Builds a new list on each call, so callers get a snapshot they can keep or change
        // without touching the server's collection.
        Collection<OnlinePlayer> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            out.add(new SpigotOnlinePlayer(p));
        }
        return out;
    }

    @Override
    public CompletableFuture<Optional<UUID>> lookupUuid(String name) {
        // supplyAsync with no executor runs on the common fork-join pool, which keeps the offline
        // lookup off the caller's thread.
        return CompletableFuture.supplyAsync(() -> {
            Player online = Bukkit.getPlayerExact(name);
            if (online != null) {
                return Optional.of(online.getUniqueId());
            }
            GeyserSupport geyser = GeyserSupport.get();
            // If GeyserSupport is present and refuses the name, the lookup ends empty before the
            // offline data is read; when GeyserSupport is absent, the fallback always runs.
            if (geyser != null && !geyser.mayQueryMojang(name)) {
                return Optional.empty();
            }
            OfflinePlayer off = Bukkit.getOfflinePlayer(name);
            // Only a player this server has seen before yields a UUID; an unknown name gives an
            // empty result.
            if (off != null && off.hasPlayedBefore()) {
                return Optional.of(off.getUniqueId());
            }
            return Optional.empty();
        });
    }

    @Override
    public CompletableFuture<Optional<String>> lookupName(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            Player online = Bukkit.getPlayer(uuid);
            if (online != null) {
                return Optional.ofNullable(online.getName());
            }
            // An offline Bedrock UUID is never looked up in the offline data and gives an empty
            // result.
            if (GeyserSupport.isBedrockUuid(uuid)) {
                return Optional.empty();
            }
            OfflinePlayer off = Bukkit.getOfflinePlayer(uuid);
            // getName can be null for a UUID the server has no record of, and that becomes an
            // empty Optional.
            return Optional.ofNullable(off.getName());
        });
    }

    /**
     * Sends the message to permitted players on this server and to the console.
     */
    @Override
    public void broadcastToPermission(String permission, String message) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission(permission)) {
                // Each newline-separated line goes out as its own message; text with no newline is
                // sent as one line.
                for (String line : message.split("\n")) {
                    p.sendMessage(line);
                }
            }
        }
        // The console gets every line whatever permission was asked for.
        for (String line : message.split("\n")) {
            Bukkit.getConsoleSender().sendMessage(line);
        }
    }

    @Override
    public Audience getConsole() {
        return new SpigotAudience(Bukkit.getConsoleSender());
    }

    @Override
    public void runAsync(Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    @Override
    public void runSync(Runnable task) {
        // runTask queues the task for the main server thread instead of running it at once on the
        // caller's thread.
        Bukkit.getScheduler().runTask(plugin, task);
    }
}
