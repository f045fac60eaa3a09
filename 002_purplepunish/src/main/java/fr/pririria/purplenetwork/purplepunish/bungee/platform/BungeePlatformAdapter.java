/*
 * Implements the core's platform abstraction on top of BungeeCord's proxy API. Player queries read
 * ProxyServer's connected players and wrap them as BungeeOnlinePlayer. Messaging splits text into
 * lines and sends each as a legacy-formatted component. Scheduling goes through the proxy
 * scheduler tied to the plugin. The logger and data folder come from the plugin passed in, and the
 * core reads both from this adapter as soon as it is constructed.
 */
package fr.pririria.purplenetwork.purplepunish.bungee.platform;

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
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

public final class BungeePlatformAdapter implements PlatformAdapter {

    private final Plugin plugin;

    public BungeePlatformAdapter(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public PlatformType getType() {
        return PlatformType.BUNGEE;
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
        ProxiedPlayer p = ProxyServer.getInstance().getPlayer(uuid);
        // A player who is not connected yields an empty Optional instead of null.
        return Optional.ofNullable(p).map(BungeeOnlinePlayer::new);
    }

    @Override
    public Optional<OnlinePlayer> getOnlinePlayer(String name) {
        ProxiedPlayer p = ProxyServer.getInstance().getPlayer(name);
        return Optional.ofNullable(p).map(BungeeOnlinePlayer::new);
    }

    @Override
    public Collection<OnlinePlayer> getOnlinePlayers() {
        // Builds a new list each call, so later connects and disconnects do not appear in a list
        // already returned.
        Collection<OnlinePlayer> out = new ArrayList<>();
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
            out.add(new BungeeOnlinePlayer(p));
        }
        return out;
    }

    @Override
    public CompletableFuture<Optional<UUID>> lookupUuid(String name) {
        // Only online players can be resolved here.
        return CompletableFuture.supplyAsync(() -> {
            ProxiedPlayer p = ProxyServer.getInstance().getPlayer(name);
            return p == null ? Optional.empty() : Optional.of(p.getUniqueId());
        });
    }

    @Override
    public CompletableFuture<Optional<String>> lookupName(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            ProxiedPlayer p = ProxyServer.getInstance().getPlayer(uuid);
            return p == null ? Optional.empty() : Optional.of(p.getName());
        });
    }

    @Override
    public void broadcastToPermission(String permission, String message) {
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
            if (p.hasPermission(permission)) {
                // Each line becomes its own chat message, so "a\nb" shows as two lines, with
                // legacy colour codes parsed per line.
                for (String line : message.split("\n")) {
                    p.sendMessage(TextComponent.fromLegacyText(line));
                }
            }
        }
        // The console gets every broadcast exactly once, whatever the permission.
        for (String line : message.split("\n")) {
            ProxyServer.getInstance().getConsole().sendMessage(TextComponent.fromLegacyText(line));
        }
    }

    @Override
    public Audience getConsole() {
        return new BungeeAudience(ProxyServer.getInstance().getConsole());
    }

    @Override
    public void runAsync(Runnable task) {
        ProxyServer.getInstance().getScheduler().runAsync(plugin, task);
    }

    @Override
    public void runSync(Runnable task) {
        // BungeeCord has no main game thread, so "sync" here means queuing with zero delay on the
        // proxy scheduler. The task runs later on a scheduler thread, not inline on the caller's
        // thread.
        ProxyServer.getInstance().getScheduler().schedule(plugin, task, 0, TimeUnit.MILLISECONDS);
    }
}
