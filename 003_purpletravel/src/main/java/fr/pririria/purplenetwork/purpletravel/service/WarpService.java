/*
 * Serves the warp list from a sixty-second cache and loads warps through plugin.supplyAsync,
 * passing results on through plugin.getMainExecutor(). Each mutation first fires a cancellable
 * Bukkit event on the calling thread, then writes through the database. After a successful write
 * it clears the cache and, when a broker exists, broadcasts a WARP_UPDATE message to all targets.
 * Edits change the Warp before the event fires, so listeners see the new value, and a cancelled
 * edit runs a revert callback. A generation counter stops a load that overlaps an invalidation
 * from storing its list.
 */
package fr.pririria.purplenetwork.purpletravel.service;

import com.google.gson.JsonObject;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.api.event.WarpCreateEvent;
import fr.pririria.purplenetwork.purpletravel.api.event.WarpDeleteEvent;
import fr.pririria.purplenetwork.purpletravel.api.event.WarpEditEvent;
import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.model.Warp;
import fr.pririria.purplenetwork.purpletravel.network.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Server-wide warp service with caching and event-aware mutations.
 */
public class WarpService {
    /**
     * Cache lifetime in milliseconds, compared against cacheAt: 60_000 is sixty seconds.
     */
    private static final long CACHE_TTL = 60_000L;

    private final PurpleTravel plugin;
    /**
     * Last loaded list, or null when it was never loaded or has been invalidated; callers only
     * receive copies of it.
     */
    private volatile List<Warp> cache;
    /**
     * Wall-clock millisecond time at which cache was stored, reset to 0 by invalidateCache.
     */
    private volatile long cacheAt;
    /** Bumped by invalidateCache, so a read that started before a change never stores its list. */
    private volatile int generation;

    public WarpService(PurpleTravel plugin) {
        this.plugin = plugin;
    }

    public CompletableFuture<List<Warp>> getWarps() {
        // The field is read once into a local, so the null check and the copy use the same list
        // even if another thread clears the field in between.
        List<Warp> cached = cache;
        // Stored at t=1000, the cache is still served at t=60999 (59999 < 60000) and reloaded from
        // t=61000.
        if (cached != null && System.currentTimeMillis() - cacheAt < CACHE_TTL) {
            return CompletableFuture.completedFuture(new ArrayList<>(cached));
        }
        // The generation is captured before the query starts; if invalidateCache runs while it is
        // in flight, the counts differ and the result is returned without being cached, so a
        // pre-change list is not served for a minute.
        int started = generation;
        return plugin.supplyAsync(() -> plugin.getDatabase().getWarps()).thenApplyAsync(warps -> {
            if (started == generation) {
                cache = warps;
                cacheAt = System.currentTimeMillis();
            }
            // A copy is returned so callers can modify their list without altering the shared
            // cache.
            return new ArrayList<>(warps);
        }, plugin.getMainExecutor());
    }

    public CompletableFuture<Optional<Warp>> getWarp(String name) {
        // The identity thenApplyAsync only moves completion onto the main executor, so callers'
        // continuations run there.
        return plugin.supplyAsync(() -> plugin.getDatabase().getWarp(name)).thenApplyAsync(warp -> warp, plugin.getMainExecutor());
    }

    public boolean canUse(CommandSender sender, Warp warp) {
        // With restriction disabled, or for non-player senders such as the console, every warp is
        // usable; otherwise the warp's own node or the wildcard node is required.
        if (!plugin.getSettings().isWarpsRestrictPermission()) return true;
        if (!(sender instanceof Player)) return true;
        return sender.hasPermission(warp.getPermission()) || sender.hasPermission("purpletravel.warp.*");
    }

    /**
     * Warp names visible to the sender, from cache when available (empty while warming).
     */
    public List<String> tabNames(CommandSender sender) {
        List<Warp> cached = cache;
        if (cached == null || System.currentTimeMillis() - cacheAt >= CACHE_TTL) {
            // The reload is started but not awaited, so re-reading the field yields the expired
            // list or null; tab completion is empty until the load finishes.
            getWarps();
            cached = cache;
        }
        if (cached == null) return Collections.emptyList();
        List<String> names = new ArrayList<>();
        for (Warp warp : cached) {
            if (canUse(sender, warp)) names.add(warp.getName());
        }
        return names;
    }

    public CompletableFuture<Warp> createWarp(String name, Location location) {
        Position position = Position.of(location, plugin.getServerName());
        WarpCreateEvent event = new WarpCreateEvent(name, position);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled creation resolves to null rather than a Warp, so callers must check for
        // null.
        if (event.isCancelled()) return CompletableFuture.completedFuture(null);
        // Listeners may replace the position, so it is read after the event and that value is
        // stored.
        Position target = event.getPosition();
        return plugin.supplyAsync(() -> plugin.getDatabase().createWarp(name, target))
                .thenApplyAsync(warp -> {
                    // This runs only when the database call completed normally; an exception
                    // leaves the future exceptional with no invalidation or broadcast.
                    notifyChanged();
                    return warp;
                }, plugin.getMainExecutor());
    }

    public CompletableFuture<Boolean> deleteWarp(Warp warp) {
        WarpDeleteEvent event = new WarpDeleteEvent(warp);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled event yields false, a stored deletion yields true, and a database error
        // completes the future exceptionally.
        if (event.isCancelled()) return CompletableFuture.completedFuture(false);
        return plugin.supplyAsync(() -> {
                    plugin.getDatabase().deleteWarp(warp.getUuid());
                    return true;
                })
                .thenApplyAsync(done -> {
                    notifyChanged();
                    return done;
                }, plugin.getMainExecutor());
    }

    /**
     * Callers have already applied the change to warp, so listeners inspect the new state; on
     * cancellation revert restores the old value before false is returned.
     */
    private CompletableFuture<Boolean> persistEdit(Warp warp, WarpEditEvent.EditType type, Runnable revert) {
        WarpEditEvent event = new WarpEditEvent(warp, type);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            revert.run();
            return CompletableFuture.completedFuture(false);
        }
        return plugin.supplyAsync(() -> {
                    plugin.getDatabase().updateWarp(warp);
                    return true;
                })
                .thenApplyAsync(done -> {
                    notifyChanged();
                    return done;
                }, plugin.getMainExecutor());
    }

    public CompletableFuture<Boolean> rename(Warp warp, String newName) {
        // The old name is saved before the change so the revert callback can restore it.
        String old = warp.getName();
        warp.setName(newName);
        return persistEdit(warp, WarpEditEvent.EditType.RENAME, () -> warp.setName(old));
    }

    public CompletableFuture<Boolean> setDescription(Warp warp, String description) {
        String old = warp.getDescription();
        warp.setDescription(description);
        return persistEdit(warp, WarpEditEvent.EditType.DESCRIPTION, () -> warp.setDescription(old));
    }

    public CompletableFuture<Boolean> relocate(Warp warp, Location location) {
        Position old = warp.getPosition();
        // The new position records this server's name along with the location.
        warp.setPosition(Position.of(location, plugin.getServerName()));
        return persistEdit(warp, WarpEditEvent.EditType.RELOCATE, () -> warp.setPosition(old));
    }

    public void invalidateCache() {
        cache = null;
        cacheAt = 0L;
        // Incrementing makes any load already in flight skip storing its result.
        generation++;
    }

    private void notifyChanged() {
        invalidateCache();
        // With no broker only the local cache is cleared; otherwise a WARP_UPDATE with an empty
        // payload goes to all targets.
        if (plugin.getBroker() != null) {
            plugin.getBroker().send(plugin.getBroker().create(Message.Type.WARP_UPDATE, Message.TARGET_ALL, new JsonObject()));
        }
    }
}
