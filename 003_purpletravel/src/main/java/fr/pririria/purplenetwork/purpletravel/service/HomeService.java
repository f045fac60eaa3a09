package fr.pririria.purplenetwork.purpletravel.service;

import com.google.gson.JsonObject;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.api.event.HomeCreateEvent;
import fr.pririria.purplenetwork.purpletravel.api.event.HomeDeleteEvent;
import fr.pririria.purplenetwork.purpletravel.api.event.HomeEditEvent;
import fr.pririria.purplenetwork.purpletravel.model.Home;
import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.network.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Manages player homes: the per-owner limit, the public-home cache and the
 * lifecycle operations (create / delete / edit) with cross-server refresh.
 */
public class HomeService {

    /**
     * Thirty seconds, in milliseconds.
     */
    private static final long PUBLIC_CACHE_TTL = 30_000L;

    private final PurpleTravel plugin;
    // Cache of the local online players' homes.
    private final Map<UUID, List<Home>> cache = new ConcurrentHashMap<>();
    // Cache of public homes loaded from the database.
    private volatile List<Home> publicCache;
    /**
     * The load time of publicCache. Setting publicCache to null forces a reload on the next read.
     */
    private volatile long publicCacheAt;

    public HomeService(PurpleTravel plugin) {
        this.plugin = plugin;
    }

    /**
     * Finds the highest numeric value granted as {@code <prefix><value>} on a player
     * (e.g. {@code purpletravel.max_homes.5} with prefix {@code purpletravel.max_homes.}
     * gives 5), or {@code def} when none is granted.
     */
    public static int permissionCap(Player player, String prefix, int def) {
        // Starting at -1 lets a granted .0 node act as a real cap of 0 instead of falling back to
        // def.
        int best = -1;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (!info.getValue()) {
                continue;
            }
            // Nodes are lowercased, so the prefix must be given in lowercase to match.
            String node = info.getPermission().toLowerCase(Locale.ROOT);
            if (!node.startsWith(prefix)) {
                continue;
            }
            try {
                // The highest number wins. With .3 and .10 both granted, the cap is 10. Negative
                // suffixes never beat the -1 start.
                best = Math.max(best, Integer.parseInt(node.substring(prefix.length())));
            } catch (NumberFormatException ignored) {
                // An unnumbered node cannot define a cap.
            }
        }
        return best >= 0 ? best : def;
    }

    /**
     * Resolves the maximum number of active homes for a player.
     */
    public int getMaxHomes(Player player) {
        return permissionCap(player, "purpletravel.max_homes.", this.plugin.getSettings().getMaxHomes());
    }

    /**
     * Resolves the number of home slots made free of charge for a player.
     */
    public int getFreeHomeSlots(Player player) {
        return permissionCap(player, "purpletravel.free_home_slots.", this.plugin.getSettings().getFreeHomeSlots());
    }

    /**
     * Resolves the maximum number of public homes for a player.
     */
    public int getMaxPublicHomes(Player player) {
        return permissionCap(player, "purpletravel.max_public_homes.", this.plugin.getSettings().getMaxPublicHomes());
    }

    /**
     * Resolves the active-home limit of an owner, falling back to the configured
     * default when the owner is not online here.
     */
    public int limitFor(UUID owner) {
        Player player = Bukkit.getPlayer(owner);
        return player != null ? getMaxHomes(player) : this.plugin.getSettings().getMaxHomes();
    }

    /**
     * Marks only the first {@code limit} homes (by creation order) as active.
     */
    public static void applyActiveFlags(List<Home> homesSortedByCreation, int limit) {
        // The list must already be sorted by creation. With a limit of 2 and four homes, the first
        // two are active. A limit of 0 leaves none active.
        int index = 0;
        for (Home home : homesSortedByCreation) {
            home.setActive(index++ < limit);
        }
    }

    /**
     * Returns a player's homes, from the cache when possible.
     */
    public CompletableFuture<List<Home>> getHomes(UUID owner) {
        List<Home> cached = this.cache.get(owner);
        if (cached != null) {
            // Flags are recomputed on every read because the limit follows current permissions.
            // The list is copied, but the Home objects are shared with the cache.
            applyActiveFlags(cached, limitFor(owner));
            return CompletableFuture.completedFuture(new ArrayList<>(cached));
        }
        return this.plugin.supplyAsync(() -> this.plugin.getDatabase().getHomes(owner))
                .thenApplyAsync(homes -> {
                    applyActiveFlags(homes, limitFor(owner));
                    // Only owners online here are cached, so offline lookups don't grow the cache.
                    if (Bukkit.getPlayer(owner) != null) {
                        this.cache.put(owner, homes);
                    }
                    return new ArrayList<>(homes);
                }, this.plugin.getMainExecutor());
    }

    /**
     * Returns a given home of a player, case-insensitively.
     */
    public CompletableFuture<Optional<Home>> getHome(UUID owner, String name) {
        // If names differ only by case, the first home in the list wins.
        return getHomes(owner).thenApply(homes -> homes.stream()
                .filter(home -> home.getName().equalsIgnoreCase(name))
                .findFirst());
    }

    /**
     * Returns the active public homes (refreshed from the database when stale).
     */
    public CompletableFuture<List<Home>> getPublicHomes() {
        List<Home> cached = this.publicCache;
        if (cached != null && System.currentTimeMillis() - this.publicCacheAt < PUBLIC_CACHE_TTL) {
            return CompletableFuture.completedFuture(filterActive(cached));
        }
        return this.plugin.supplyAsync(() -> this.plugin.getDatabase().getPublicHomes())
                .thenApplyAsync(homes -> {
                    this.publicCache = homes;
                    this.publicCacheAt = System.currentTimeMillis();
                    // The raw list is cached and active filtering happens per read, since owners'
                    // limits can change within the TTL.
                    return filterActive(homes);
                }, this.plugin.getMainExecutor());
    }

    private List<Home> filterActive(List<Home> publicHomes) {
        List<Home> out = new ArrayList<>();
        for (Home home : publicHomes) {
            // Homes of owners not cached here are kept as loaded. A public home absent from the
            // owner's cached list is also kept.
            List<Home> ownerHomes = this.cache.get(home.getOwnerUuid());
            if (ownerHomes != null) {
                applyActiveFlags(ownerHomes, limitFor(home.getOwnerUuid()));
                boolean active = ownerHomes.stream()
                        .filter(h -> h.getUuid().equals(home.getUuid()))
                        .findFirst()
                        .map(Home::isActive)
                        .orElse(true);
                if (!active) {
                    continue;
                }
            }
            out.add(home);
        }
        return out;
    }

    /**
     * Returns the public homes cache as currently known (may be empty if not loaded yet).
     */
    public List<Home> cachedPublicHomes() {
        List<Home> cached = this.publicCache;
        if (cached == null || System.currentTimeMillis() - this.publicCacheAt >= PUBLIC_CACHE_TTL) {
            // The refresh completes later, so this call may still return the old list or an empty
            // one. It never blocks.
            getPublicHomes();
            cached = this.publicCache;
        }
        return cached == null ? List.of() : filterActive(cached);
    }

    /**
     * Suggests the names of a player's active homes from the cache, never blocking.
     */
    public List<String> tabNames(Player player) {
        List<Home> cached = this.cache.get(player.getUniqueId());
        if (cached == null) {
            return List.of();
        }
        // The player is online, so the permission-based limit applies directly.
        applyActiveFlags(cached, getMaxHomes(player));
        List<String> names = new ArrayList<>();
        for (Home home : cached) {
            if (home.isActive()) {
                names.add(home.getName());
            }
        }
        return names;
    }

    /**
     * Returns the homes currently cached for an owner, or {@code null} when not cached.
     */
    public List<Home> getCached(UUID owner) {
        return this.cache.get(owner);
    }

    /**
     * Preloads a joining player's homes off the main thread.
     */
    public void handleJoin(Player player) {
        this.plugin.supplyAsync(() -> this.plugin.getDatabase().getHomes(player.getUniqueId()))
                .thenAcceptAsync(homes -> {
                    // Uses the configured default limit. getHomes and tabNames reapply the
                    // permission-based limit on each read. A player who quit meanwhile is not
                    // cached again.
                    applyActiveFlags(homes, this.plugin.getSettings().getMaxHomes());
                    if (player.isOnline()) {
                        this.cache.put(player.getUniqueId(), homes);
                    }
                }, this.plugin.getMainExecutor());
    }

    /**
     * Drops a quitting player from the cache.
     */
    public void handleQuit(Player player) {
        this.cache.remove(player.getUniqueId());
    }

    /**
     * Reloads the homes of an owner after an update received from another server.
     */
    public void handleRemoteUpdate(String ownerUuid) {
        try {
            UUID owner = UUID.fromString(ownerUuid);
            // Any remote change may affect visibility, so the public cache is dropped.
            this.publicCache = null;
            if (Bukkit.getPlayer(owner) != null) {
                this.plugin.supplyAsync(() -> this.plugin.getDatabase().getHomes(owner))
                        .thenAccept(homes -> this.cache.put(owner, homes));
            } else {
                // An offline owner is dropped so the next getHomes reads the database.
                this.cache.remove(owner);
            }
        } catch (IllegalArgumentException ignored) {
            // Malformed message: ignore.
        }
    }

    /**
     * Creates a home, through the {@link HomeCreateEvent}.
     */
    public CompletableFuture<Home> createHome(UUID owner, String ownerName, String name, Location location) {
        Position position = Position.of(location, this.plugin.getServerName());
        HomeCreateEvent event = new HomeCreateEvent(owner, ownerName, name, position);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            // A cancelled event completes with null, so callers must handle a null home.
            return CompletableFuture.completedFuture(null);
        }
        // The position is read back from the event because listeners may have replaced it.
        Position target = event.getPosition();
        return this.plugin.supplyAsync(() -> this.plugin.getDatabase().createHome(owner, ownerName, name, target))
                .thenApplyAsync(home -> {
                    notifyChanged(owner);
                    return home;
                }, this.plugin.getMainExecutor());
    }

    /**
     * Deletes a home, through the {@link HomeDeleteEvent}.
     */
    public CompletableFuture<Boolean> deleteHome(Home home) {
        HomeDeleteEvent event = new HomeDeleteEvent(home);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return CompletableFuture.completedFuture(false);
        }
        return this.plugin.supplyAsync(() -> {
            this.plugin.getDatabase().deleteHome(home.getUuid());
            return true;
        }).thenApplyAsync(done -> {
            notifyChanged(home.getOwnerUuid());
            return done;
        }, this.plugin.getMainExecutor());
    }

    /**
     * Deletes every home of an owner.
     */
    public CompletableFuture<Integer> deleteAllHomes(UUID owner) {
        return this.plugin.supplyAsync(() -> this.plugin.getDatabase().deleteAllHomes(owner))
                .thenApplyAsync(count -> {
                    notifyChanged(owner);
                    return count;
                }, this.plugin.getMainExecutor());
    }

    /**
     * Persists a home modification and notifies the other servers; reverts it when
     * the edit event is cancelled.
     */
    private CompletableFuture<Boolean> persistEdit(Home home, HomeEditEvent.EditType type, Runnable revert) {
        HomeEditEvent event = new HomeEditEvent(home, type);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            // The edit methods change the home before the event so listeners see the new value.
            // This restores the old one.
            revert.run();
            return CompletableFuture.completedFuture(false);
        }
        return this.plugin.supplyAsync(() -> {
            this.plugin.getDatabase().updateHome(home);
            return true;
        }).thenApplyAsync(done -> {
            notifyChanged(home.getOwnerUuid());
            return done;
        }, this.plugin.getMainExecutor());
    }

    /**
     * Renames a home.
     */
    public CompletableFuture<Boolean> rename(Home home, String newName) {
        String old = home.getName();
        // Set before the event so HomeEditEvent listeners observe the new name.
        home.setName(newName);
        return persistEdit(home, HomeEditEvent.EditType.RENAME, () -> home.setName(old));
    }

    /**
     * Sets a home description.
     */
    public CompletableFuture<Boolean> setDescription(Home home, String description) {
        String old = home.getDescription();
        home.setDescription(description);
        return persistEdit(home, HomeEditEvent.EditType.DESCRIPTION, () -> home.setDescription(old));
    }

    /**
     * Moves a home to another location.
     */
    public CompletableFuture<Boolean> relocate(Home home, Location location) {
        Position old = home.getPosition();
        home.setPosition(Position.of(location, this.plugin.getServerName()));
        return persistEdit(home, HomeEditEvent.EditType.RELOCATE, () -> home.setPosition(old));
    }

    /**
     * Toggles the public visibility of a home.
     */
    public CompletableFuture<Boolean> setPrivacy(Home home, boolean publicHome) {
        boolean old = home.isPublic();
        home.setPublic(publicHome);
        return persistEdit(home, HomeEditEvent.EditType.PRIVACY, () -> home.setPublic(old));
    }

    private void notifyChanged(UUID owner) {
        // The local caches are refreshed before the other servers are notified. The old list is
        // dropped at once, so reads before the reload lands go to the database.
        this.publicCache = null;
        this.cache.remove(owner);
        if (Bukkit.getPlayer(owner) != null) {
            this.plugin.supplyAsync(() -> this.plugin.getDatabase().getHomes(owner))
                    .thenAccept(homes -> this.cache.put(owner, homes));
        }
        // Without a broker, only this server's caches are refreshed.
        if (this.plugin.getBroker() != null) {
            JsonObject payload = new JsonObject();
            payload.addProperty("owner", owner.toString());
            // The payload carries the owner UUID as a string, the same form handleRemoteUpdate
            // parses.
            this.plugin.getBroker().send(this.plugin.getBroker().create(Message.Type.HOME_UPDATE, Message.TARGET_ALL, payload));
        }
    }
}
