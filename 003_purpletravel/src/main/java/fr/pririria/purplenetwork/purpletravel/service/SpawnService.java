/*
 * Holds this server's spawn in memory and in spawn.yml, and answers spawn lookups in either global
 * or local mode. load reads the file into localSpawn, so it must run before local lookups or the
 * RTP centre can see a saved spawn. setSpawn fires SpawnSetEvent and then updates memory, the file
 * and the world's own spawn. In global mode it also creates or relocates the spawn warp.
 */
package fr.pririria.purplenetwork.purpletravel.service;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.api.event.SpawnSetEvent;
import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.model.SavedPosition;

import java.io.File;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owns the spawn. In global mode the spawn is a well-known warp, so this resolves it
 * through the warp service; in local mode it is the spawn saved per server in spawn.yml.
 */
public class SpawnService {

    private final PurpleTravel plugin;
    /**
     * Null until load finds a saved spawn or setSpawn runs. RtpService reads it as its search
     * centre.
     */
    private Position localSpawn;

    public SpawnService(PurpleTravel plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "spawn.yml");
        // A missing file or a file without an x key leaves the spawn unset.
        if (!file.exists()) {
            localSpawn = null;
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        if (!yaml.contains("x")) {
            localSpawn = null;
            return;
        }
        String worldUuid = yaml.getString("world_uuid");
        // The world UUID is optional in the file, and the server name always comes from the
        // current server because it is not stored.
        localSpawn = new Position(
                yaml.getDouble("x"), yaml.getDouble("y"), yaml.getDouble("z"),
                (float) yaml.getDouble("yaw"), (float) yaml.getDouble("pitch"),
                yaml.getString("world_name"),
                worldUuid == null ? null : UUID.fromString(worldUuid),
                plugin.getServerName());
    }

    public CompletableFuture<Optional<Position>> getSpawn() {
        // In global mode the lookup is asynchronous and completes empty if the warp does not
        // exist. In local mode it completes at once, empty when no spawn is set.
        if (plugin.getSettings().isGlobalSpawn()) {
            return plugin.getWarpService().getWarp(plugin.getSettings().getGlobalSpawnWarp())
                    .thenApply(warp -> warp.map(SavedPosition::getPosition));
        }
        return CompletableFuture.completedFuture(Optional.ofNullable(localSpawn));
    }

    /**
     * Sets the spawn to the given location, saving it locally and, in global mode, also
     * updating the spawn warp. Completes with false if an addon cancelled the SpawnSetEvent.
     */
    public CompletableFuture<Boolean> setSpawn(Location location) {
        Position position = Position.of(location, plugin.getServerName());
        SpawnSetEvent event = new SpawnSetEvent(position);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return CompletableFuture.completedFuture(false);
        }

        // A listener may replace the position, and that replacement is what goes into memory and
        // the file. The world spawn and the warp below use the original location.
        Position target = event.getPosition();
        localSpawn = target;
        saveLocal(target);
        location.getWorld().setSpawnLocation(location);

        if (plugin.getSettings().isGlobalSpawn()) {
            String warpName = plugin.getSettings().getGlobalSpawnWarp();
            return plugin.getWarpService().getWarp(warpName).thenCompose(existing -> {
                if (existing.isPresent()) {
                    return plugin.getWarpService().relocate(existing.get(), location);
                }
                // A null result from createWarp completes the future with false.
                return plugin.getWarpService().createWarp(warpName, location).thenApply(warp -> warp != null);
            });
        }
        return CompletableFuture.completedFuture(true);
    }

    private void saveLocal(Position position) {
        // Yaw and pitch are stored as doubles and cast back to float by load. A failed save is
        // only logged, so setSpawn still completes with true.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("x", position.getX());
        yaml.set("y", position.getY());
        yaml.set("z", position.getZ());
        yaml.set("yaw", (double) position.getYaw());
        yaml.set("pitch", (double) position.getPitch());
        yaml.set("world_name", position.getWorldName());
        yaml.set("world_uuid", position.getWorldUuid() == null ? null : position.getWorldUuid().toString());
        try {
            yaml.save(new File(plugin.getDataFolder(), "spawn.yml"));
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not save spawn.yml: " + exception.getMessage());
        }
    }

    public Position getLocalSpawn() {
        return localSpawn;
    }
}
