/*
 * Runs player teleports through a per-player warmup countdown, an economy check and charge, then
 * either a local asynchronous teleport or a hand-off to another server. A timed teleport stores a
 * Warmup keyed by the player's UUID, and a repeating one-second task counts it down. The move,
 * damage and quit handlers remove that entry and stop its task. When the countdown ends, execute
 * fires a cancellable pre-teleport event, resolves the destination, charges, and records a back
 * location. It then teleports locally, or writes a pending destination to the database and asks
 * the broker to connect the player; handleJoin on the receiving server reads, clears and applies
 * that record.
 */
package fr.pririria.purplenetwork.purpletravel.service;

import com.google.gson.JsonObject;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.api.event.PlayerPreTeleportEvent;
import fr.pririria.purplenetwork.purpletravel.api.event.PlayerTeleportCompleteEvent;
import fr.pririria.purplenetwork.purpletravel.api.event.TeleportWarmupEvent;
import fr.pririria.purplenetwork.purpletravel.model.PendingTeleport;
import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.model.TeleportType;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;
import fr.pririria.purplenetwork.purpletravel.util.Perms;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Gère tous les téléports : délai d'attente (warmup) animé, annulation sur
 * déplacement/dégât, vérification d'économie, puis exécution — locale ou
 * cross-serveur. Le cross-serveur enregistre une destination "en attente"
 * en base puis connecte le joueur au serveur cible via le broker.
 */
public class TeleportService {

    /**
     * Holders get a warmup of 0 from resolveWarmup, so their timed teleports run at once.
     */
    public static final String BYPASS_WARMUP_PERMISSION = "purpletravel.bypass_teleport_warmup";
    /**
     * Prefix of the numeric permission nodes that resolveWarmup passes to the lowest-value lookup;
     * a negative result there means the configured warmup applies.
     */
    public static final String WARMUP_PERMISSION_PREFIX = "purpletravel.teleport_warmup.";

    private final PurpleTravel plugin;
    /**
     * At most one pending warmup per player, keyed by UUID; an entry is removed when its countdown
     * finishes or when cancelWarmup runs.
     */
    private final Map<UUID, Warmup> warmups = new ConcurrentHashMap<>();

    /**
     * Filled by reload; null means disabled or unresolved, and every place that plays these checks
     * for null first.
     */
    private Sound soundWarmup;
    private Sound soundComplete;
    private Sound soundCancelled;
    private Sound soundRequest;
    private Particle particleComplete;

    public TeleportService(PurpleTravel plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Re-resolves every effect from the current settings, so it must be called again after the
     * settings change.
     */
    public void reload() {
        this.soundWarmup = resolveSound(plugin.getSettings().getSoundWarmup());
        this.soundComplete = resolveSound(plugin.getSettings().getSoundComplete());
        this.soundCancelled = resolveSound(plugin.getSettings().getSoundCancelled());
        this.soundRequest = resolveSound(plugin.getSettings().getSoundRequest());
        this.particleComplete = resolveParticle(plugin.getSettings().getParticleComplete());
    }

    // ---------------------------------------------------------------------
    // Téléport avec warmup + économie
    // ---------------------------------------------------------------------

    public void timedTeleport(Player player, Position target, TeleportType type, TransactionAction action) {
        // Drops any earlier warmup silently (null key, no message or sound), so a new request
        // replaces the old one instead of running beside it.
        cancelWarmup(player, null);
        // Only checks funds here; the money is taken later in execute, once the countdown is over.
        if (action != null && !plugin.getEconomyService().checkFunds(player, action)) {
            return;
        }
        int warmupSeconds = resolveWarmup(player);
        if (warmupSeconds <= 0) {
            execute(player, target, type, action);
            return;
        }
        // Listeners may cancel the warmup or change its length; a changed length of 0 or less also
        // teleports at once.
        TeleportWarmupEvent warmupEvent = new TeleportWarmupEvent(player, target, type, warmupSeconds);
        Bukkit.getPluginManager().callEvent(warmupEvent);
        if (warmupEvent.isCancelled()) {
            return;
        }
        if (warmupEvent.getWarmupSeconds() <= 0) {
            execute(player, target, type, action);
            return;
        }

        // The start location is kept so handleMove can compare later positions against it.
        Warmup warmup = new Warmup(target, type, action, warmupEvent.getWarmupSeconds(), player.getLocation());
        warmups.put(player.getUniqueId(), warmup);
        player.sendMessage(plugin.getLocales().get("teleport.warmup-start", "TIME", String.valueOf(warmupEvent.getWarmupSeconds())));
        // Shows the full count at once; the timer's first run is 20 ticks later. With 3 seconds
        // the bar shows 3 now, 2 and 1 on the next two runs, and the teleport happens on the third
        // run.
        sendWarmupTick(player, warmup.secondsLeft);

        // The task is stored after scheduling, but its first run is a full 20 ticks later, so
        // warmup.task is already set when the lambda cancels it.
        warmup.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            warmup.secondsLeft--;
            if (warmup.secondsLeft <= 0) {
                // The entry is removed before execute, so hasWarmup is false during the teleport
                // and a move event cannot cancel a finished countdown.
                warmups.remove(player.getUniqueId());
                warmup.task.cancel();
                execute(player, warmup.target, warmup.type, warmup.action);
            } else {
                sendWarmupTick(player, warmup.secondsLeft);
            }
        }, 20L, 20L);
    }

    /** Téléport immédiat, sans warmup ni économie (admin, retour de connexion…). */
    public void instantTeleport(Player player, Position target, TeleportType type) {
        // Any running warmup is dropped silently. No action is passed, so execute neither charges
        // nor applies a cooldown.
        cancelWarmup(player, null);
        execute(player, target, type, null);
    }

    /**
     * Bypass gives 0. Otherwise the LuckPerms hook is used when present, else the Bukkit
     * permission scan. A negative result falls back to the configured time, clamped at 0, so a
     * configured -5 also gives 0.
     */
    public int resolveWarmup(Player player) {
        if (player.hasPermission(BYPASS_WARMUP_PERMISSION)) {
            return 0;
        }
        int fromPermission = plugin.getLuckPermsHook() != null
                ? plugin.getLuckPermsHook().getLowestNodeValue(player, WARMUP_PERMISSION_PREFIX)
                : Perms.lowestValue(player, WARMUP_PERMISSION_PREFIX);
        return fromPermission >= 0 ? fromPermission : Math.max(0, plugin.getSettings().getWarmupTime());
    }

    public boolean hasWarmup(Player player) {
        return warmups.containsKey(player.getUniqueId());
    }

    /**
     * Does nothing if the player has no warmup. A null key cancels silently; any other key sends
     * that locale message and plays the cancel sound.
     */
    public void cancelWarmup(Player player, String cancelKey) {
        Warmup warmup = warmups.remove(player.getUniqueId());
        if (warmup == null) {
            return;
        }
        if (warmup.task != null) {
            warmup.task.cancel();
        }
        if (cancelKey != null) {
            player.sendMessage(plugin.getLocales().get(cancelKey));
            if (plugin.getSettings().isSoundsEnabled() && soundCancelled != null) {
                player.playSound(player.getLocation(), soundCancelled, 1f, 1f);
            }
        }
    }

    /**
     * Passing a null action skips both the charge and the cooldown.
     */
    private void execute(Player player, Position target, TeleportType type, TransactionAction action) {
        Position destination = target;
        PlayerPreTeleportEvent event = new PlayerPreTeleportEvent(player, destination, type);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // A listener may replace the destination; the teleport type stays as given.
        destination = event.getTarget();

        // Only a destination on another server, with cross-server enabled, is sent there.
        // Otherwise the position must resolve to a world loaded here, before anything is charged.
        boolean remote = plugin.isCrossServer() && !destination.isOnServer(plugin.getServerName());
        Location location = remote ? null : destination.toLocation();
        if (!remote && location == null) {
            player.sendMessage(plugin.getLocales().get("teleport.world-not-found"));
            return;
        }

        // économie : on prélève juste avant l'effet
        if (action != null && !plugin.getEconomyService().charge(player, action)) {
            return;
        }

        // Recorded after a successful charge and before either the local or the remote move, so
        // the back location is the spot the player left.
        plugin.getBackService().recordTeleport(player);

        if (remote) {
            sendCrossServer(player, destination, action);
            return;
        }
        Position finalDestination = destination;
        // The effects, the message, the cooldown and the complete event only run when the teleport
        // reports success, and they run through runSync on the main thread.
        player.teleportAsync(location).thenAccept(success -> {
            if (!success) {
                return;
            }
            plugin.runSync(() -> {
                playCompleteEffects(player);
                player.sendMessage(plugin.getLocales().get("teleport.complete"));
                if (action != null) {
                    plugin.getCooldownService().apply(player, action);
                }
                Bukkit.getPluginManager().callEvent(
                        new PlayerTeleportCompleteEvent(player, finalDestination, type));
            });
        });
    }

    /**
     * Here the cooldown is applied at once, before the pending record is written. The write runs
     * off the main thread, and the connect runs on the main executor only if a broker exists and
     * the player is still online.
     */
    private void sendCrossServer(Player player, Position destination, TransactionAction action) {
        String server = destination.getServerName();
        player.sendMessage(plugin.getLocales().get("teleport.sending-server", "SERVER", server));
        if (action != null) {
            plugin.getCooldownService().apply(player, action);
        }
        plugin.supplyAsync(() -> {
                    plugin.getDatabase().setPendingTeleport(player.getUniqueId(), PendingTeleport.toPosition(destination));
                    return true;
                })
                .thenAcceptAsync(done -> {
                    if (plugin.getBroker() != null && player.isOnline()) {
                        plugin.getBroker().connect(player, server);
                    }
                }, plugin.getMainExecutor()).exceptionally(error -> {
                    plugin.getLogger().warning("Could not store the pending teleport of " + player.getName() + ": " + error.getMessage());
                    plugin.runSync(() -> player.sendMessage(plugin.getLocales().get("common.unknown-error")));
                    return null;
                });
    }

    /** Tpa vers un joueur déjà localisé sur un autre serveur. */
    public void sendToPlayerOnServer(Player traveler, String targetPlayerName, String server) {
        // Unlike execute, this path fires no events and does no economy or cooldown work; the
        // pending record names the target player instead of a position.
        cancelWarmup(traveler, null);
        plugin.getBackService().recordTeleport(traveler);
        traveler.sendMessage(plugin.getLocales().get("teleport.sending-server", "SERVER", server));
        plugin.supplyAsync(() -> {
                    plugin.getDatabase().setPendingTeleport(traveler.getUniqueId(), PendingTeleport.toPlayer(targetPlayerName));
                    return true;
                })
                .thenAcceptAsync(done -> {
                    if (plugin.getBroker() != null && traveler.isOnline()) {
                        plugin.getBroker().connect(traveler, server);
                    }
                }, plugin.getMainExecutor());
    }

    /** À appeler au join : exécute une destination cross-serveur en attente. */
    public void handleJoin(Player player) {
        // Pending records are only used in cross-server mode.
        if (!plugin.isCrossServer()) {
            return;
        }
        // lecture différée de 5 ticks après la connexion
        Bukkit.getScheduler().runTaskLater(plugin, () -> plugin.supplyAsync(() -> {
            Optional<PendingTeleport> pending = plugin.getDatabase().getPendingTeleport(player.getUniqueId());
            if (pending.isPresent()) {
                plugin.getDatabase().clearPendingTeleport(player.getUniqueId());
            }
            return pending;
        }).thenAcceptAsync(pending -> {
            // If the player left during the read, nothing happens, and the record is already
            // cleared.
            if (pending.isEmpty() || !player.isOnline()) {
                return;
            }
            PendingTeleport destination = pending.get();
            switch (destination.getType()) {
                // Stored positions are applied without economy or warmup, and the complete event
                // reports type TP.
                case POSITION -> {
                    Location location = destination.getPosition().toLocation();
                    if (location == null) {
                        player.sendMessage(plugin.getLocales().get("teleport.world-not-found"));
                        return;
                    }
                    player.teleportAsync(location).thenAccept(success -> plugin.runSync(() -> {
                        if (!success) {
                            return;
                        }
                        playCompleteEffects(player);
                        player.sendMessage(plugin.getLocales().get("teleport.complete"));
                        Bukkit.getPluginManager().callEvent(
                                new PlayerTeleportCompleteEvent(player, destination.getPosition(), TeleportType.TP));
                    }));
                }
                case PLAYER -> {
                    // The target must be on this server by exact name; if they are gone, nothing
                    // happens and the record stays cleared.
                    Player target = Bukkit.getPlayerExact(destination.getTargetPlayer());
                    if (target != null) {
                        instantTeleport(player,
                                Position.of(target.getLocation(), plugin.getServerName()),
                                TeleportType.REQUEST);
                    }
                }
                default -> {
                }
            }
        }, plugin.getMainExecutor()), 5L);
    }

    public void handleQuit(Player player) {
        // Silent cancel, because there is no one left to message.
        cancelWarmup(player, null);
    }

    // ---------------------------------------------------------------------
    // Annulations (appelées par les listeners)
    // ---------------------------------------------------------------------

    public void handleMove(Player player, Location to) {
        // Compared at block level, so turning the head or moving inside the starting block keeps
        // the warmup; worlds are compared by reference.
        if (!plugin.getSettings().isCancelOnMove()) {
            return;
        }
        Warmup warmup = warmups.get(player.getUniqueId());
        if (warmup == null || to == null) {
            return;
        }
        Location from = warmup.startLocation;
        if (from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY()
                || from.getBlockZ() != to.getBlockZ()
                || from.getWorld() != to.getWorld()) {
            cancelWarmup(player, "teleport.cancelled-move");
        }
    }

    public void handleDamage(Player player) {
        if (!plugin.getSettings().isCancelOnDamage()) {
            return;
        }
        if (warmups.containsKey(player.getUniqueId())) {
            cancelWarmup(player, "teleport.cancelled-damage");
        }
    }

    /** Téléport demandé depuis un autre serveur. */
    public void handleRemoteTeleport(JsonObject payload) {
        // The player is looked up on this server by the "player" field; if they are not here, the
        // request is ignored.
        Player player = Bukkit.getPlayerExact(payload.get("player").getAsString());
        if (player == null) {
            return;
        }
        // A position wins over a target player. A target on this server is reached at once.
        // Otherwise the network directory is asked, and the request is dropped if no server is
        // found.
        if (payload.has("position")) {
            instantTeleport(player, Position.fromJson(payload.getAsJsonObject("position")), TeleportType.ADMIN);
        } else if (payload.has("target_player")) {
            String targetName = payload.get("target_player").getAsString();
            Player local = Bukkit.getPlayerExact(targetName);
            if (local != null) {
                instantTeleport(player, Position.of(local.getLocation(), plugin.getServerName()), TeleportType.ADMIN);
            } else {
                String server = plugin.getUserService().findServerOf(targetName);
                if (server != null) {
                    sendToPlayerOnServer(player, targetName, server);
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Effets
    // ---------------------------------------------------------------------

    private void sendWarmupTick(Player player, int secondsLeft) {
        // Each tick refreshes the action bar without the locale prefix and plays the warmup sound
        // at volume 0.7 and pitch 1.4.
        player.sendActionBar(plugin.getLocales().getNoPrefix("teleport.warmup-actionbar",
                "TIME", String.valueOf(secondsLeft)));
        if (plugin.getSettings().isSoundsEnabled() && soundWarmup != null) {
            player.playSound(player.getLocation(), soundWarmup, 0.7f, 1.4f);
        }
    }

    public void playCompleteEffects(Player player) {
        if (plugin.getSettings().isSoundsEnabled() && soundComplete != null) {
            player.playSound(player.getLocation(), soundComplete, 1f, 1f);
        }
        if (plugin.getSettings().isParticlesEnabled() && particleComplete != null) {
            // Particles spawn one block above the feet, with spread 0.4/0.7/0.4 and speed 0.05;
            // the count comes from settings.
            player.getWorld().spawnParticle(particleComplete,
                    player.getLocation().add(0, 1, 0),
                    plugin.getSettings().getParticleCompleteCount(), 0.4, 0.7, 0.4, 0.05);
        }
    }

    public void playRequestSound(Player player) {
        if (plugin.getSettings().isSoundsEnabled() && soundRequest != null) {
            player.playSound(player.getLocation(), soundRequest, 1f, 1.2f);
        }
    }

    /**
     * Blank, null or "none" disables the sound. A value with a colon is parsed as a full key, and
     * one with only dots gets the minecraft namespace. An unknown key in that branch returns null
     * without the warning.
     */
    private Sound resolveSound(String value) {
        if (value == null || value.isBlank() || value.equalsIgnoreCase("none")) {
            return null;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.contains(".") || lower.contains(":")) {
            NamespacedKey key = lower.contains(":") ? NamespacedKey.fromString(lower) : NamespacedKey.minecraft(lower);
            return key == null ? null : Registry.SOUNDS.get(key);
        }
        // tolère l'ancien format MC enum (BLOCK_NOTE_BLOCK_PLING) au Registry
        for (Sound sound : Registry.SOUNDS) {
            // The enum-style form is matched on the key part with dots turned into underscores,
            // ignoring the namespace: "BLOCK_NOTE_BLOCK_PLING" matches "block.note_block.pling".
            String soundKey = sound.getKey().getKey().replace('.', '_');
            if (soundKey.equalsIgnoreCase(lower)) {
                return sound;
            }
        }
        plugin.getLogger().warning("Unknown sound '" + value + "' in config.yml");
        return null;
    }

    /**
     * Particles are matched by enum constant name after upper-casing; an unknown name logs a
     * warning and disables the effect.
     */
    private Particle resolveParticle(String value) {
        if (value == null || value.isBlank() || value.equalsIgnoreCase("none")) {
            return null;
        }
        try {
            return Particle.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Unknown particle '" + value + "' in config.yml");
            return null;
        }
    }

    /**
     * The target, type, action and start location are fixed for the countdown. Only the timer task
     * changes secondsLeft, and task is filled in just after scheduling.
     */
    private static final class Warmup {
        private final Position target;
        private final TeleportType type;
        private final TransactionAction action;
        private final Location startLocation;
        private int secondsLeft;
        private BukkitTask task;

        private Warmup(Position target, TeleportType type, TransactionAction action,
                       int seconds, Location startLocation) {
            this.target = target;
            this.type = type;
            this.action = action;
            this.secondsLeft = seconds;
            this.startLocation = startLocation;
        }
    }
}
