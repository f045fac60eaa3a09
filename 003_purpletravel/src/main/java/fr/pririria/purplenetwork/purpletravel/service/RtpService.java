/*
 * Finds a random safe landing spot, either in this server's world or by asking another configured
 * server to search one of its worlds. Locally, findSafeLocation runs up to the configured number
 * of attempts. Each attempt loads a chunk asynchronously and scans one column top-down. For a
 * remote search, requestRemote sends an RTP_REQUEST to one server, that server's
 * handleRemoteRequest replies to the source with RTP_RESPONSE, and handleRemoteResponse charges
 * the player. It then records a back point, applies the cooldown, stores a pending teleport in the
 * database and only then connects the player. Results from futures are brought back through
 * plugin.runSync or the main executor before they touch players.
 */
package fr.pririria.purplenetwork.purpletravel.service;

import com.google.gson.JsonObject;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.api.event.RandomTeleportEvent;
import fr.pririria.purplenetwork.purpletravel.model.PendingTeleport;
import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.model.TeleportType;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;
import fr.pririria.purplenetwork.purpletravel.network.Message;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Finds a safe location to teleport a player to at random, either on this server or by
 * asking another server to search one of its own worlds.
 */
public class RtpService {

    private final PurpleTravel plugin;

    /** Materials that make a location unsafe to land on. */
    private static final Set<Material> UNSAFE = Set.of(
            Material.LAVA, Material.WATER, Material.FIRE, Material.SOUL_FIRE,
            Material.MAGMA_BLOCK, Material.CACTUS, Material.POWDER_SNOW,
            Material.SWEET_BERRY_BUSH, Material.WITHER_ROSE, Material.POINTED_DRIPSTONE);

    public RtpService(PurpleTravel plugin) {
        this.plugin = plugin;
    }

    public boolean isRestricted(World world) {
        // Compares the lowercased world name, so the configured set must hold lowercase names to
        // match.
        return plugin.getSettings().getRtpRestrictedWorlds().contains(world.getName().toLowerCase(Locale.ROOT));
    }

    public void randomTeleport(Player player) {
        World world = player.getWorld();

        Map<String, List<String>> targets = plugin.getSettings().getRtpTargetServers();
        // Goes remote only when all four conditions hold. If the random pick is this server, it
        // falls through to a local search. With targets {lobby, survival} on survival, that
        // happens about half the time.
        if (plugin.getSettings().isRtpCrossServer() && plugin.isCrossServer()
                && plugin.getBroker() != null && !targets.isEmpty()) {
            String server = pickRandom(targets.keySet());
            if (server != null && !server.equalsIgnoreCase(plugin.getServerName())) {
                List<String> worlds = targets.get(server);
                // Keeps the player's world name if the chosen server lists it, otherwise uses that
                // server's first listed world. A missing or empty list also keeps the current
                // name. A player in world_nether with the list ["world"] gets "world".
                String targetWorld = (worlds != null && worlds.contains(world.getName()))
                        ? world.getName() : (worlds == null || worlds.isEmpty() ? world.getName() : worlds.get(0));
                requestRemote(player, server, targetWorld);
                return;
            }
        }

        player.sendMessage(plugin.getLocales().get("rtp.searching"));
        // The player may log off during the search, so the callback checks isOnline. A listener
        // can replace the destination, which is why event.getTarget() is used.
        findSafeLocation(world).thenAccept(location -> plugin.runSync(() -> {
            if (!player.isOnline()) {
                return;
            }
            if (location.isEmpty()) {
                player.sendMessage(plugin.getLocales().get("rtp.fail"));
                return;
            }
            Position position = Position.of(location.get(), plugin.getServerName());
            RandomTeleportEvent event = new RandomTeleportEvent(player, position);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            plugin.getTeleportService().timedTeleport(player, event.getTarget(), TeleportType.RTP, TransactionAction.RANDOM_TELEPORT);
        }));
    }

    public CompletableFuture<Optional<Location>> findSafeLocation(World world) {
        // At least one attempt is always made, even with a setting of 0.
        return attempt(world, Math.max(1, plugin.getSettings().getRtpMaxAttempts()));
    }

    /**
     * Each miss calls itself with remaining minus one, chaining futures, and completes empty once
     * remaining reaches 0.
     */
    private CompletableFuture<Optional<Location>> attempt(World world, int remaining) {
        if (remaining <= 0) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        Random random = ThreadLocalRandom.current();
        double min = plugin.getSettings().getRtpMin();
        // Keeps the range at least 1 block wide even if max is configured below min.
        double max = Math.max(min + 1, plugin.getSettings().getRtpMax());
        double mean = plugin.getSettings().getRtpMean();
        // The 0.1 floor keeps the division below from dividing by zero.
        double stdDev = Math.max(0.1, plugin.getSettings().getRtpStdDev());
        // With gaussian 0.5, stdDev 2 and mean 0.3 this gives abs(0.25 + 0.3) = 0.55. The modulo
        // wraps values above 1 back into range, and a larger stdDev narrows the spread.
        double distance = Math.min(1, Math.abs((random.nextGaussian() / stdDev) + mean) % 1.0000001);
        // With min 100 and max 1000, a fraction of 0.55 becomes 100 + 0.55 × 900 = 595 blocks.
        distance = min + distance * (max - min);

        double angle = random.nextDouble() * Math.PI * 2;
        Position spawn = plugin.getSpawnService().getLocalSpawn();
        // The circle is centred on the local spawn when it is in this world, otherwise on 0,0.
        double centerX = (spawn != null && world.getName().equals(spawn.getWorldName())) ? spawn.getX() : 0;
        double centerZ = (spawn != null && world.getName().equals(spawn.getWorldName())) ? spawn.getZ() : 0;

        // With centre 0,0, angle 0 and distance 595, this gives x = 595 and z = 0.
        int x = (int) Math.round(centerX + Math.cos(angle) * distance);
        int z = (int) Math.round(centerZ + Math.sin(angle) * distance);

        // The shift by 4 gives chunk coordinates with floor rounding, so x = -1 is in chunk -1.
        // The column is scanned only after that chunk is loaded.
        return world.getChunkAtAsync(x >> 4, z >> 4).thenCompose(chunk -> {
            Location found = scanColumn(world, x, z);
            if (found != null) {
                return CompletableFuture.completedFuture(Optional.of(found));
            }
            return attempt(world, remaining - 1);
        });
    }

    /**
     * Scans the column from the top down to the first block with two air blocks above it;
     * returns the spot above it, or null if that block is unsafe.
     */
    private Location scanColumn(World world, int x, int z) {
        // Per-world height limits are looked up by lowercased world name.
        String worldKey = world.getName().toLowerCase(Locale.ROOT);
        Integer cfgMax = plugin.getSettings().getRtpMaxHeight().get(worldKey);
        Integer cfgMin = plugin.getSettings().getRtpMinHeight().get(worldKey);

        boolean nether = world.getEnvironment() == World.Environment.NETHER;
        // The Nether defaults to a fixed top of 122 instead of the world's build height.
        int maxY = cfgMax != null ? cfgMax : (nether ? 122 : world.getMaxHeight() - 2);
        int minY = cfgMin != null ? cfgMin : (world.getMinHeight() + 1);
        // Configured limits are clamped to at most maxHeight - 2 and at least minHeight + 1.
        maxY = Math.min(maxY, world.getMaxHeight() - 2);
        minY = Math.max(minY, world.getMinHeight() + 1);

        // The first non-air block with two air blocks above decides the whole column. A lake
        // surface has water with air over it, so the column fails instead of searching lower.
        for (int y = maxY; y >= minY; y--) {
            Block ground = world.getBlockAt(x, y, z);
            if (ground.getType().isAir()) {
                continue;
            }
            Block feet = world.getBlockAt(x, y + 1, z);
            Block head = world.getBlockAt(x, y + 2, z);
            if (!feet.getType().isAir() || !head.getType().isAir()) {
                continue;
            }
            if (!ground.getType().isSolid() || UNSAFE.contains(ground.getType()) || ground.isLiquid()) {
                return null;
            }
            // Centred on the block, standing one block above the ground.
            return new Location(world, x + 0.5, y + 1, z + 0.5);
        }
        return null;
    }

    /**
     * Addressed to one server only. Nothing is charged here, because charging waits for a
     * successful reply in handleRemoteResponse.
     */
    private void requestRemote(Player player, String server, String world) {
        player.sendMessage(plugin.getLocales().get("rtp.searching"));
        JsonObject payload = new JsonObject();
        payload.addProperty("player_uuid", player.getUniqueId().toString());
        payload.addProperty("player_name", player.getName());
        payload.addProperty("world", world);
        plugin.getBroker().send(plugin.getBroker().create(Message.Type.RTP_REQUEST, server, payload));
    }

    /** Searches a location on this server on behalf of another server and sends the result back. */
    public void handleRemoteRequest(String source, JsonObject payload) {
        String worldName = payload.get("world").getAsString();
        World world = Bukkit.getWorld(worldName);
        // An unknown world name falls back to the first loaded world. With no worlds at all, no
        // reply is sent.
        if (world == null && !Bukkit.getWorlds().isEmpty()) {
            world = Bukkit.getWorlds().get(0);
        }
        if (world == null) {
            return;
        }
        World finalWorld = world;
        // The reply goes only to the source server and echoes the player's identity. The position
        // carries this server's name so the origin knows where to connect the player.
        findSafeLocation(finalWorld).thenAccept(location -> plugin.runSync(() -> {
            JsonObject response = new JsonObject();
            response.addProperty("player_uuid", payload.get("player_uuid").getAsString());
            response.addProperty("player_name", payload.get("player_name").getAsString());
            response.addProperty("success", location.isPresent());
            location.ifPresent(loc -> response.add("position", Position.of(loc, plugin.getServerName()).toJson()));
            plugin.getBroker().send(plugin.getBroker().create(Message.Type.RTP_RESPONSE, source, response));
        }));
    }

    /** The remote server found a location: charge, store the pending teleport and transfer the player. */
    public void handleRemoteResponse(JsonObject payload) {
        Player player = Bukkit.getPlayerExact(payload.get("player_name").getAsString());
        if (player == null) {
            return;
        }
        if (!payload.get("success").getAsBoolean()) {
            player.sendMessage(plugin.getLocales().get("rtp.fail"));
            return;
        }
        Position position = Position.fromJson(payload.getAsJsonObject("position"));

        // If charging fails, nothing further happens: no back point, no cooldown and no transfer.
        if (!plugin.getEconomyService().charge(player, TransactionAction.RANDOM_TELEPORT)) {
            return;
        }
        plugin.getBackService().recordTeleport(player);
        plugin.getCooldownService().apply(player, TransactionAction.RANDOM_TELEPORT);
        player.sendMessage(plugin.getLocales().get("teleport.sending-server", "SERVER", position.getServerName()));

        UUID uuid = player.getUniqueId();
        // The database write runs through plugin.supplyAsync, and connect is called on the main
        // executor only after it completes. exceptionally handles a failure in either stage and
        // uses runSync to message the player.
        plugin.supplyAsync(() -> {
            plugin.getDatabase().setPendingTeleport(uuid, PendingTeleport.toPosition(position));
            return true;
        }).thenAcceptAsync(done -> {
            if (player.isOnline() && plugin.getBroker() != null) {
                plugin.getBroker().connect(player, position.getServerName());
            }
        }, plugin.getMainExecutor()).exceptionally(error -> {
            plugin.getLogger().warning("Could not store the pending teleport of " + player.getName() + ": " + error.getMessage());
            plugin.runSync(() -> player.sendMessage(plugin.getLocales().get("common.unknown-error")));
            return null;
        });
    }

    /**
     * A Set has no index, so it walks to a random position. With 3 values and index 2, the third
     * value in iteration order is returned.
     */
    private String pickRandom(Set<String> values) {
        if (values.isEmpty()) {
            return null;
        }
        int index = ThreadLocalRandom.current().nextInt(values.size());
        int i = 0;
        for (String value : values) {
            if (i++ == index) {
                return value;
            }
        }
        return null;
    }
}
