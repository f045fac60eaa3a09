package fr.pririria.purplenetwork.purpletravel.service;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;
import fr.pririria.purplenetwork.purpletravel.util.Perms;

import java.time.Instant;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Controls time-based cooldowns on select actions (random teleport and {@code /back}),
 * persisted in the database. In-memory maps are only a cache over the persisted
 * cooldowns.
 */
public class CooldownService {

    public static final String BYPASS_PERMISSION = "purpletravel.bypass_cooldowns";

    /**
     * Every other action resolves to no cooldown and a remaining time of 0.
     */
    private static final Set<TransactionAction> COOLDOWN_ACTIONS = EnumSet.of(
            TransactionAction.RANDOM_TELEPORT, TransactionAction.BACK_COMMAND);

    private final PurpleTravel plugin;
    // Per-player & per-action cooldown end, cached from the database.
    private final Map<UUID, Map<TransactionAction, Instant>> cache = new ConcurrentHashMap<>();

    public CooldownService(PurpleTravel plugin) {
        this.plugin = plugin;
    }

    /**
     * Resolves the cooldown duration (seconds) for a player and action: the LuckPerms
     * primary group when LuckPerms is present, otherwise permissions, then configuration.
     *
     * @return cooldown seconds, {@code 0} meaning none.
     */
    public int resolveDuration(Player player, TransactionAction action) {
        if (!COOLDOWN_ACTIONS.contains(action)) {
            return 0;
        }
        if (!this.plugin.getSettings().isCooldownsEnabled()) {
            return 0;
        }
        if (player.hasPermission(BYPASS_PERMISSION)) {
            return 0;
        }
        // With the LuckPerms hook present, permission nodes are never scanned. A negative group
        // value falls through to configuration.
        if (this.plugin.getLuckPermsHook() != null) {
            int group = this.plugin.getLuckPermsHook().getCooldownFromPrimaryGroup(player, action);
            if (group >= 0) {
                return group;
            }
        } else {
            // A negative result means no matching permission node.
            int perm = scanPermissions(player, action);
            if (perm >= 0) {
                return perm;
            }
        }
        Integer configured = this.plugin.getSettings().getCooldownTimes().get(action);
        // A per-action value wins over the default. Negative values are clamped to 0, meaning no
        // cooldown.
        return configured != null ? Math.max(0, configured) : Math.max(0, this.plugin.getSettings().getDefaultCooldown());
    }

    private int scanPermissions(Player player, TransactionAction action) {
        return Perms.lowestValue(player, "purpletravel.cooldown." + action.key() + ".");
    }

    /**
     * Retrieves a player's remaining cooldown for an action.
     *
     * @return remaining seconds, {@code 0} when not on cooldown.
     */
    public CompletableFuture<Long> getRemaining(Player player, TransactionAction action) {
        if (!COOLDOWN_ACTIONS.contains(action) || !this.plugin.getSettings().isCooldownsEnabled()
                || player.hasPermission(BYPASS_PERMISSION)) {
            return CompletableFuture.completedFuture(0L);
        }
        Map<TransactionAction, Instant> playerCache = this.cache.get(player.getUniqueId());
        // Only stored end instants are cached, so a player with no cooldown queries the database
        // on every call until one is applied.
        if (playerCache != null && playerCache.containsKey(action)) {
            return CompletableFuture.completedFuture(remainingOf(playerCache.get(action)));
        }
        return this.plugin.supplyAsync(() -> this.plugin.getDatabase().getCooldown(player.getUniqueId(), action))
                .thenApplyAsync(end -> {
                    // The cache is filled on the main executor, the same thread that apply writes
                    // from.
                    end.ifPresent(instant -> this.cache.computeIfAbsent(player.getUniqueId(),
                            key -> new EnumMap<>(TransactionAction.class)).put(action, instant));
                    return end.map(this::remainingOf).orElse(0L);
                }, this.plugin.getMainExecutor());
    }

    private long remainingOf(Instant end) {
        if (end == null) {
            return 0L;
        }
        // Whole-second precision: an end at epoch second 1000 read at second 995 gives 5. A past
        // end gives 0, never a negative value.
        long remaining = end.getEpochSecond() - Instant.now().getEpochSecond();
        return Math.max(0L, remaining);
    }

    /**
     * Applies a cooldown for an action. Skipped when the resolved duration is zero.
     */
    public void apply(Player player, TransactionAction action) {
        int duration = resolveDuration(player, action);
        // The duration is resolved now, so bypass or disabled cooldowns store nothing at all.
        if (duration <= 0) {
            return;
        }
        Instant until = Instant.now().plusSeconds(duration);
        // The cache is written before persistence so an immediate getRemaining sees the cooldown
        // even while the write is pending or if it fails.
        this.cache.computeIfAbsent(player.getUniqueId(), key -> new EnumMap<>(TransactionAction.class))
                .put(action, until);
        this.plugin.async(() -> {
            try {
                this.plugin.getDatabase().setCooldown(player.getUniqueId(), action, until);
            } catch (Exception exception) {
                this.plugin.getLogger().warning("Could not persist cooldown: " + exception.getMessage());
            }
        });
    }

    /**
     * Sends the cooldown message.
     */
    public void sendCooldownMessage(Player player, long remainingSeconds) {
        player.sendMessage(this.plugin.getLocales().get("common.cooldown",
                "TIME", this.plugin.getLocales().duration(remainingSeconds)));
    }

    /**
     * Invalidates the cached cooldowns of a player.
     */
    public void invalidate(UUID uuid) {
        // The next getRemaining reloads from the database.
        this.cache.remove(uuid);
    }

    /**
     * Reads the cached end instant, if loaded.
     */
    public Optional<Instant> cachedEnd(UUID uuid, TransactionAction action) {
        Map<TransactionAction, Instant> map = this.cache.get(uuid);
        // This never queries the database. Empty also covers an unloaded player.
        return map == null ? Optional.empty() : Optional.ofNullable(map.get(action));
    }
}
