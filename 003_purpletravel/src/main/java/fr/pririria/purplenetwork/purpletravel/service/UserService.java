/*
 * Keeps an in-memory cache of SavedUser records for players on this server and a directory of
 * player names for each remote server. Records are loaded from the database on join and dropped on
 * quit. Lookups read the cache first and fall back to asynchronous database queries. Remote lists
 * are replaced whole by setNetworkPlayers and stamped with their arrival time. Every reader skips
 * a list older than the limit, but stale lists stay in the map until that server sends a new one.
 */
package fr.pririria.purplenetwork.purpletravel.service;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.model.SavedUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Cache local des joueurs + annuaire cross-serveur.
 *
 * L'annuaire réseau recense, par serveur distant, les joueurs connectés.
 * Une entrée par serveur est ignorée après 90 s sans rafraîchissement.
 */
public class UserService {

    /**
     * In milliseconds. A list received at time t is still used at t+90000 ms and skipped from
     * t+90001 ms.
     */
    private static final long NETWORK_LIST_TTL = 90_000L;

    private final PurpleTravel plugin;
    private final Map<UUID, SavedUser> cache = new ConcurrentHashMap<>();
    /**
     * Keyed by server name exactly as received, so names that differ only by case are separate
     * entries.
     */
    private final Map<String, NetworkList> networkPlayers = new ConcurrentHashMap<>();

    public UserService(PurpleTravel plugin) {
        this.plugin = plugin;
    }

    // ---------------------------------------------------------------------
    // Cycle de vie joueur
    // ---------------------------------------------------------------------

    public void handleJoin(Player player) {
        // Runs off the main thread: the row is created if missing, then read back.
        plugin.supplyAsync(() -> {
            plugin.getDatabase().ensureUser(player.getUniqueId(), player.getName());
            return plugin.getDatabase().getUser(player.getUniqueId()).orElse(null);
        }).thenAcceptAsync(user -> {
            // On the main thread, after a quit that came first, the user is not cached again.
            if (user != null && player.isOnline()) {
                cache.put(player.getUniqueId(), user);
            }
        }, plugin.getMainExecutor());
    }

    public void handleQuit(Player player) {
        // Removed from the cache at once. The position is captured here, before the async task, so
        // the database write does not read the player's state later.
        cache.remove(player.getUniqueId());
        Position position = Position.of(player.getLocation(), plugin.getServerName());
        // dernière position connue du joueur déconnecté
        plugin.async(() -> {
            try {
                // Failures are only logged; the quit itself is not affected.
                plugin.getDatabase().setUserPosition(player.getUniqueId(), "OFFLINE", position);
            } catch (Exception exception) {
                plugin.getLogger().warning("Could not save offline position of " + player.getName()
                        + ": " + exception.getMessage());
            }
        });
    }

    public SavedUser getCached(UUID uuid) {
        return cache.get(uuid);
    }

    /**
     * The cache shortcut applies only to a player online here whose record has finished loading;
     * otherwise the database is searched by name.
     */
    public CompletableFuture<Optional<SavedUser>> findUser(String username) {
        Player online = Bukkit.getPlayerExact(username);
        if (online != null) {
            SavedUser cached = cache.get(online.getUniqueId());
            if (cached != null) {
                return CompletableFuture.completedFuture(Optional.of(cached));
            }
        }
        return plugin.supplyAsync(() -> plugin.getDatabase().getUserByName(username));
    }

    public CompletableFuture<Optional<SavedUser>> findUser(UUID uuid) {
        SavedUser cached = cache.get(uuid);
        if (cached != null) {
            return CompletableFuture.completedFuture(Optional.of(cached));
        }
        return plugin.supplyAsync(() -> plugin.getDatabase().getUser(uuid));
    }

    /** Met en cache et persiste l'utilisateur en asynchrone. */
    public void saveUser(SavedUser user) {
        // The cache is updated at once, so readers see the new values before the database write
        // finishes; a failed write is only logged.
        cache.put(user.getUuid(), user);
        plugin.async(() -> {
            try {
                plugin.getDatabase().updateUser(user);
            } catch (Exception exception) {
                plugin.getLogger().warning("Could not save user " + user.getUsername() + ": " + exception.getMessage());
            }
        });
    }

    // ---------------------------------------------------------------------
    // Annuaire cross-serveur
    // ---------------------------------------------------------------------

    /** Remplace la liste des joueurs connus d'un autre serveur. */
    public void setNetworkPlayers(String server, List<String> players) {
        // Lists about this server are ignored. The list is copied, so later changes to the
        // caller's list do not reach the directory.
        if (server == null || server.equalsIgnoreCase(plugin.getServerName())) {
            return;
        }
        networkPlayers.put(server, new NetworkList(new ArrayList<>(players), System.currentTimeMillis()));
    }

    /** Retrouve le serveur distant sur lequel joue un joueur, ou null. */
    public String findServerOf(String username) {
        // Returns the first fresh list that contains the name, ignoring case; with no set
        // iteration order, a name found on two servers may map to either.
        long now = System.currentTimeMillis();
        for (Map.Entry<String, NetworkList> entry : networkPlayers.entrySet()) {
            if (now - entry.getValue().time() > NETWORK_LIST_TTL) {
                continue;
            }
            for (String name : entry.getValue().names()) {
                if (name.equalsIgnoreCase(username)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    public boolean isOnline(String username) {
        if (Bukkit.getPlayerExact(username) != null) {
            return true;
        }
        // Remote lists count only in cross-server mode.
        return plugin.isCrossServer() && findServerOf(username) != null;
    }

    /** Joueurs locaux + distants. */
    public List<String> tabCompleteNames() {
        // Case-insensitive and sorted. Local players are added first, so when a remote name
        // differs only by case, the local spelling is kept.
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        if (plugin.isCrossServer()) {
            long now = System.currentTimeMillis();
            for (NetworkList list : networkPlayers.values()) {
                if (now - list.time() > NETWORK_LIST_TTL) {
                    continue;
                }
                names.addAll(list.names());
            }
        }
        return new ArrayList<>(names);
    }

    /** Retourne le nom "exact" du joueur (respect de la casse) si connu, sinon l'entrée. */
    public String resolveName(String input) {
        // Example: input "steve" with "Steve" listed gives "Steve"; an unlisted input comes back
        // unchanged.
        for (String name : tabCompleteNames()) {
            if (name.equalsIgnoreCase(input)) {
                return name;
            }
        }
        return input;
    }

    public int countNetworkServers() {
        long now = System.currentTimeMillis();
        // Counts only servers whose list is still within the freshness limit.
        return (int) networkPlayers.entrySet().stream()
                .filter(entry -> now - entry.getValue().time() <= NETWORK_LIST_TTL)
                .count();
    }

    public Map<UUID, SavedUser> getCache() {
        // Returns the live map, so callers' changes alter the cache itself.
        return cache;
    }

    /** Forme normalisée (minuscules) d'un nom de joueur. */
    public String normalize(String username) {
        return username == null ? null : username.toLowerCase(Locale.ROOT);
    }

    private record NetworkList(List<String> names, long time) {
    }
}
