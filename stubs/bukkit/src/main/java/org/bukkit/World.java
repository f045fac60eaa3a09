// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;

public interface World {
    /**
     * This enum lacks the CUSTOM constant that Bukkit's World.Environment also declares.
     */
    enum Environment { NORMAL, NETHER, THE_END }

    String getName();
    UUID getUID();
    Environment getEnvironment();
    int getMaxHeight();
    int getMinHeight();
    Block getBlockAt(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);
    Location getSpawnLocation();
    boolean setSpawnLocation(Location location);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
}
