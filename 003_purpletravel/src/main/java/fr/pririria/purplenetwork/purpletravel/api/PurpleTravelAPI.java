package fr.pririria.purplenetwork.purpletravel.api;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.model.Home;
import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.model.SavedUser;
import fr.pririria.purplenetwork.purpletravel.model.TeleportRequest;
import fr.pririria.purplenetwork.purpletravel.model.TeleportType;
import fr.pririria.purplenetwork.purpletravel.model.Warp;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Public facade for other plugins to interact with PurpleTravel.
 *
 * <p>Obtain it through {@link #getInstance()}, which throws if PurpleTravel
 * has not been enabled yet.</p>
 */
public final class PurpleTravelAPI {

    /**
     * Written only by register(), and onDisable does not clear it.
     */
    private static PurpleTravelAPI instance;

    /**
     * Services are fetched through the plugin's getters on every call rather than cached in this
     * object.
     */
    private final PurpleTravel plugin;

    private PurpleTravelAPI(final PurpleTravel plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers this API in the static instance.
     * Called internally by {@link PurpleTravel#onEnable()}.
     *
     * @param plugin The PurpleTravel plugin instance
     */
    public static void register(final PurpleTravel plugin) {
        // Each call replaces the previous instance, so a later onEnable points the API at the new
        // plugin object.
        instance = new PurpleTravelAPI(plugin);
    }

    /**
     * Returns the singleton API instance.
     *
     * @return api instance
     * @throws IllegalStateException if PurpleTravel has not been enabled yet
     */
    public static PurpleTravelAPI getInstance() {
        // Also thrown when the database failed to initialise, because onEnable returns before
        // register() is called.
        if (instance == null) throw new IllegalStateException("PurpleTravel is not enabled yet");
        return instance;
    }

    // ── Player Homes ──────────────────────────────────────────────────────────

    /**
     * Gets all homes of a player.
     *
     * @param owner The player UUID
     *
     * @return future of list of homes
     */
    public CompletableFuture<List<Home>> getHomes(final UUID owner) {
        // Futures from the home, warp, spawn and user services come straight from those services.
        // This class adds no thread switch, so the completing thread is whatever each service
        // uses.
        return plugin.getHomeService().getHomes(owner);
    }

    /**
     * Gets a specific home of a player by name.
     *
     * @param owner The player UUID
     * @param name The home name
     *
     * @return future optional home
     */
    public CompletableFuture<Optional<Home>> getHome(final UUID owner, final String name) {
        return plugin.getHomeService().getHome(owner, name);
    }

    /**
     * Gets all public homes across all players.
     *
     * @return future of list of homes
     */
    public CompletableFuture<List<Home>> getPublicHomes() {
        return plugin.getHomeService().getPublicHomes();
    }

    /**
     * Creates a home for a player at the given location.
     *
     * @param owner The player UUID
     * @param ownerName The player name
     * @param name The home name
     * @param location The bukkit location
     *
     * @return future of the created home
     */
    public CompletableFuture<Home> createHome(
            final UUID owner, final String ownerName,
            final String name, final Location location
    ) {
        return plugin.getHomeService().createHome(owner, ownerName, name, location);
    }

    /**
     * Deletes a home.
     *
     * @param home The home to delete
     *
     * @return future of success status
     */
    public CompletableFuture<Boolean> deleteHome(final Home home) {
        return plugin.getHomeService().deleteHome(home);
    }

    /**
     * Renames a home.
     *
     * @param home The home to rename
     * @param newName The new name
     *
     * @return future of success status
     */
    public CompletableFuture<Boolean> renameHome(final Home home, final String newName) {
        return plugin.getHomeService().rename(home, newName);
    }

    /**
     * Sets the description of a home.
     *
     * @param home The home to update
     * @param description The new description
     *
     * @return future of success status
     */
    public CompletableFuture<Boolean> setHomeDescription(final Home home, final String description) {
        return plugin.getHomeService().setDescription(home, description);
    }

    /**
     * Relocates a home to a new location.
     *
     * @param home The home to relocate
     * @param location The new location
     *
     * @return future of success status
     */
    public CompletableFuture<Boolean> relocateHome(final Home home, final Location location) {
        return plugin.getHomeService().relocate(home, location);
    }

    /**
     * Sets whether a home is public.
     *
     * @param home The home to update
     * @param publicHome true to make public
     *
     * @return future of success status
     */
    public CompletableFuture<Boolean> setHomePrivacy(final Home home, final boolean publicHome) {
        return plugin.getHomeService().setPrivacy(home, publicHome);
    }

    /**
     * Gets the maximum number of homes a player can have.
     *
     * @param player The player
     *
     * @return max homes allowed
     */
    public int getMaxHomes(final Player player) {
        // Synchronous, unlike most methods here, and returns the value directly.
        return plugin.getHomeService().getMaxHomes(player);
    }

    // ── Warps ─────────────────────────────────────────────────────────────────

    /**
     * Gets all warps.
     *
     * @return future of list of warps
     */
    public CompletableFuture<List<Warp>> getWarps() {
        return plugin.getWarpService().getWarps();
    }

    /**
     * Gets a warp by name.
     *
     * @param name The warp name
     *
     * @return future optional warp
     */
    public CompletableFuture<Optional<Warp>> getWarp(final String name) {
        return plugin.getWarpService().getWarp(name);
    }

    /**
     * Creates a new warp.
     *
     * @param name The warp name
     * @param location The warp location
     *
     * @return future of the created warp
     */
    public CompletableFuture<Warp> createWarp(final String name, final Location location) {
        return plugin.getWarpService().createWarp(name, location);
    }

    /**
     * Deletes a warp.
     *
     * @param warp The warp to delete
     *
     * @return future of success status
     */
    public CompletableFuture<Boolean> deleteWarp(final Warp warp) {
        return plugin.getWarpService().deleteWarp(warp);
    }

    // ── Spawn ─────────────────────────────────────────────────────────────────

    /**
     * Gets the spawn position.
     *
     * @return future optional position
     */
    public CompletableFuture<Optional<Position>> getSpawn() {
        return plugin.getSpawnService().getSpawn();
    }

    /**
     * Sets the spawn to a new location.
     *
     * @param location The new spawn location
     *
     * @return future of success status
     */
    public CompletableFuture<Boolean> setSpawn(final Location location) {
        return plugin.getSpawnService().setSpawn(location);
    }

    // ── Teleportation ─────────────────────────────────────────────────────────

    /**
     * Teleports a player to a position with warmup.
     *
     * @param player The player to teleport
     * @param position The destination position
     */
    public void timedTeleport(final Player player, final Position position) {
        // Tagged as TeleportType.API so the teleport service can tell API-initiated teleports
        // apart. The last argument is passed as null.
        plugin.getTeleportService().timedTeleport(player, position, TeleportType.API, null);
    }

    /**
     * Instantly teleports a player to a position.
     *
     * @param player The player to teleport
     * @param position The destination position
     */
    public void instantTeleport(final Player player, final Position position) {
        // Same TeleportType.API tag as timedTeleport, with no warmup argument.
        plugin.getTeleportService().instantTeleport(player, position, TeleportType.API);
    }

    /**
     * Resolves a bukkit location to a network position.
     *
     * @param location The bukkit location
     *
     * @return network position
     */
    public Position positionOf(final Location location) {
        // Always stamps this server's configured name, so the position refers to the local server
        // even in cross-server mode.
        return Position.of(location, plugin.getServerName());
    }

    /**
     * Teleports a player to a random location.
     *
     * @param player The player to teleport
     */
    public void randomTeleport(final Player player) {
        // Fire-and-forget: nothing reports whether a location was found or the teleport happened.
        plugin.getRtpService().randomTeleport(player);
    }

    /**
     * Gets the resolved warmup duration for a player.
     *
     * @param player The player
     *
     * @return warmup duration
     */
    public int getTeleportWarmup(final Player player) {
        // Resolved per player by the teleport service, so two players may get different values.
        return plugin.getTeleportService().resolveWarmup(player);
    }

    /**
     * Gets the last saved position of a player.
     *
     * @param player The player UUID
     *
     * @return future optional position, completed on the main thread
     */
    public CompletableFuture<Optional<Position>> getLastPosition(final UUID player) {
        // The stored "LAST" position is read on the worker pool. The identity thenApplyAsync only
        // moves completion onto the main thread, so callers can touch Bukkit objects in their
        // handlers. It fails with IllegalStateException while the plugin is shutting down.
        return plugin.supplyAsync(() -> plugin.getDatabase().getUserPosition(player, "LAST"))
                .thenApplyAsync(position -> position, plugin.getMainExecutor());
    }

    // ── Teleport Requests ─────────────────────────────────────────────────────

    /**
     * Sends a teleport request to another player.
     *
     * @param requester The sender
     * @param targetName The target name
     * @param type The request type
     */
    public void sendTeleportRequest(
            final Player requester, final String targetName,
            final TeleportRequest.Type type
    ) {
        // Returns nothing. Outcomes such as an unknown target are handled inside the request
        // service.
        plugin.getRequestService().send(requester, targetName, type);
    }

    // ── Users ─────────────────────────────────────────────────────────────────

    /**
     * Gets a user record by UUID.
     *
     * @param uuid The player UUID
     *
     * @return future optional user
     */
    public CompletableFuture<Optional<SavedUser>> getUser(final UUID uuid) {
        return plugin.getUserService().findUser(uuid);
    }

    // ── Server Info ───────────────────────────────────────────────────────────

    /**
     * Gets the name of this server in the network.
     *
     * @return server name
     */
    public String getServerName() {
        // Read from settings on every call, so it reflects the value after reload().
        return plugin.getServerName();
    }

    /**
     * Whether cross-server mode is enabled.
     *
     * @return true if cross-server mode is enabled in the settings
     */
    public boolean isCrossServer() {
        // Reports the configuration flag only. It stays true even if the broker failed to start
        // and getBroker() is null.
        return plugin.isCrossServer();
    }
}
