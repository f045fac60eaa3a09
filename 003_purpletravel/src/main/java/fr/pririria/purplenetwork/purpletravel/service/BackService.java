/*
 * Keeps a bounded, newest-first stack of positions for each player, recorded before a teleport or
 * on death when the matching setting is on. Each new position is also written to the database off
 * the main thread, under "LAST" and, for deaths, "DEATH". resolve reads the newest in-memory entry
 * and falls back to the stored "LAST" position. pop and clear only change the in-memory stacks.
 */
package fr.pririria.purplenetwork.purpletravel.service;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.model.Position;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Tracks each player's previous positions (on teleport or on death) so they can
 * {@code /back}. Keeps a short in-memory stack and persists the latest position
 * per player in the database.
 */
public class BackService {

    public record Entry(Position position, boolean death) {
    }

    private final PurpleTravel plugin;
    /**
     * The map makes creating a player's deque atomic, but ArrayDeque itself is not thread-safe, so
     * every read or write below locks on the deque.
     */
    private final Map<UUID, Deque<Entry>> history = new ConcurrentHashMap<>();

    public BackService(PurpleTravel plugin) {
        this.plugin = plugin;
    }

    /**
     * Records the player's current location before a teleport.
     */
    public void recordTeleport(Player player) {
        if (!this.plugin.getSettings().isBackOnTeleport()) {
            return;
        }
        push(player, new Entry(Position.of(player.getLocation(), this.plugin.getServerName()), false));
    }

    /**
     * Records the player's location on death.
     */
    public void recordDeath(Player player) {
        if (!this.plugin.getSettings().isBackOnDeath()) {
            return;
        }
        push(player, new Entry(Position.of(player.getLocation(), this.plugin.getServerName()), true));
    }

    private void push(Player player, Entry entry) {
        Deque<Entry> deque = this.history.computeIfAbsent(player.getUniqueId(), id -> new ArrayDeque<>());
        synchronized (deque) {
            deque.push(entry);
            // Math.max keeps at least one entry when the configured size is zero or negative; with
            // a size of 3, a fourth push drops the oldest entry from the tail.
            int max = Math.max(1, this.plugin.getSettings().getBackHistorySize());
            while (deque.size() > max) {
                deque.removeLast();
            }
        }
        this.plugin.async(() -> {
            try {
                // Only the latest position is persisted, so a failed write is just logged and the
                // in-memory stack still holds the entry.
                this.plugin.getDatabase().setUserPosition(player.getUniqueId(), "LAST", entry.position());
                if (entry.death()) {
                    this.plugin.getDatabase().setUserPosition(player.getUniqueId(), "DEATH", entry.position());
                }
            } catch (Exception exception) {
                this.plugin.getLogger().warning("Could not persist /back position: " + exception.getMessage());
            }
        });
    }

    /**
     * Resolves a player's most recent back entry, in memory first, then database.
     */
    public CompletableFuture<Optional<Entry>> resolve(Player player) {
        Deque<Entry> deque = this.history.get(player.getUniqueId());
        if (deque != null) {
            synchronized (deque) {
                // push adds at the head, so peek gives the newest entry; an emptied deque falls
                // through to the database.
                Entry entry = deque.peek();
                if (entry != null) {
                    return CompletableFuture.completedFuture(Optional.of(entry));
                }
            }
        }
        // A position loaded from "LAST" always comes back with death set to false, because the
        // "DEATH" record is not read here.
        return this.plugin.supplyAsync(() -> this.plugin.getDatabase().getUserPosition(player.getUniqueId(), "LAST"))
                .thenApplyAsync(position -> position.map(pos -> new Entry(pos, false)),
                        this.plugin.getMainExecutor());
    }

    /**
     * Removes the most recent in-memory entry.
     */
    public void pop(Player player) {
        Deque<Entry> deque = this.history.get(player.getUniqueId());
        if (deque != null) {
            synchronized (deque) {
                deque.poll();
            }
        }
    }

    public void clear(UUID uuid) {
        // Only the memory is dropped; the stored "LAST" position stays, so resolve can still find
        // it later.
        this.history.remove(uuid);
    }
}
