/*
 * Connects the shared punishment core to a running Velocity proxy. Player lookups, broadcasts, the
 * console audience and task scheduling all go through the ProxyServer given at construction.
 * Online players are wrapped in VelocityOnlinePlayer, and the console in VelocityAudience, each
 * time they are asked for, so no wrapper is kept between calls. Name and id lookups only see
 * players connected to this proxy.
 */
package fr.pririria.purplenetwork.purplepunish.velocity.platform;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import fr.pririria.purplenetwork.purplepunish.common.platform.Audience;
import fr.pririria.purplenetwork.purplepunish.common.platform.OnlinePlayer;
import fr.pririria.purplenetwork.purplepunish.common.platform.PlatformAdapter;
import fr.pririria.purplenetwork.purplepunish.common.platform.PlatformType;
import fr.pririria.purplenetwork.purplepunish.velocity.PurplePunishVelocity;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** VelocityPlatformAdapter -- {@link PlatformAdapter} implementation for Velocity. */
public final class VelocityPlatformAdapter implements PlatformAdapter {

    /**
     * Shared by broadcasts, and each line of a message is deserialized on its own.
     */
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.legacySection();

    private final PurplePunishVelocity plugin;
    private final ProxyServer proxy;
    private final Logger jul;
    private final File dataFolder;

    public VelocityPlatformAdapter(PurplePunishVelocity plugin, ProxyServer proxy,
                                   org.slf4j.Logger slf4j, Path dataDirectory) {
        this.plugin = plugin;
        this.proxy = proxy;
        this.dataFolder = dataDirectory.toFile();
        // java.util.logging returns the same logger for a given name, so every caller of getLogger
        // writes to one named logger.
        this.jul = Logger.getLogger("PurplePunish");
    }

    @Override public PlatformType getType() { return PlatformType.VELOCITY; }
    @Override public Logger getLogger() { return jul; }
    @Override public File getDataFolder() { return dataFolder; }

    @Override
    public Optional<OnlinePlayer> getOnlinePlayer(UUID uuid) {
        // Empty when no player with this id is connected to this proxy.
        return proxy.getPlayer(uuid).map(VelocityOnlinePlayer::new);
    }

    @Override
    public Optional<OnlinePlayer> getOnlinePlayer(String name) {
        return proxy.getPlayer(name).map(VelocityOnlinePlayer::new);
    }

    @Override
    public Collection<OnlinePlayer> getOnlinePlayers() {
        Collection<OnlinePlayer> out = new ArrayList<>();
        // Builds a fresh list of new wrappers on every call, so joins or quits after this call do
        // not change the returned collection.
        for (var p : proxy.getAllPlayers()) out.add(new VelocityOnlinePlayer(p));
        return out;
    }

    @Override
    public CompletableFuture<Optional<UUID>> lookupUuid(String name) {
        // Only players currently online on the proxy are resolved.
        return CompletableFuture.supplyAsync(() ->
                proxy.getPlayer(name).map(p -> p.getUniqueId()));
    }

    @Override
    public CompletableFuture<Optional<String>> lookupName(UUID uuid) {
        // supplyAsync with no executor runs on the common fork-join pool, and an unknown or
        // offline id completes with an empty Optional rather than failing.
        return CompletableFuture.supplyAsync(() ->
                proxy.getPlayer(uuid).map(Player::getUsername));
    }

    @Override
    public void broadcastToPermission(String permission, String message) {
        // Online players.
        for (Player p : proxy.getAllPlayers()) {
            if (p.hasPermission(permission)) {
                // Each permitted player gets one component per line, so a two-line message reaches
                // them as two chat messages.
                for (String line : message.split("\n")) {
                    p.sendMessage(LEGACY.deserialize(line));
                }
            }
        }
        // Console.
        for (String line : message.split("\n")) {
            // The console receives every broadcast, whatever permission was asked for.
            proxy.getConsoleCommandSource().sendMessage(LEGACY.deserialize(line));
        }
    }

    @Override
    public Audience getConsole() {
        return new VelocityAudience(proxy.getConsoleCommandSource());
    }

    @Override
    public void runAsync(Runnable task) {
        // Queued on the proxy scheduler under this plugin, with no delay set.
        proxy.getScheduler().buildTask(plugin, task).schedule();
    }

    @Override
    public void runSync(Runnable task) {
        // Uses the same scheduler as runAsync with an explicit zero delay, so the task is handed
        // to the scheduler rather than run by this call.
        proxy.getScheduler().buildTask(plugin, task).delay(0, TimeUnit.MILLISECONDS).schedule();
    }
}
