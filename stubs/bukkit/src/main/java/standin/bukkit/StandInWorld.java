// Stand-in for the Bukkit/Paper server (host part), not the real server.
package standin.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * A world of flat terrain, every chunk loaded: bedrock at the bottom, then stone (netherrack in the
 * nether) up to y=63, grass at y=64 in the overworld, air above (and a bedrock roof at y=127 in the nether).
 */
final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Environment environment;
    private final UUID uid;
    private Location spawn;

    StandInWorld(StandInServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.spawn = new Location(this, 0.5, environment == Environment.NETHER ? 64 : 65, 0.5);
    }

    Material typeAt(int y) {
        boolean nether = environment == Environment.NETHER;
        if (y < getMinHeight() || y >= getMaxHeight()) {
            return Material.VOID_AIR;
        }
        if (y == getMinHeight() || (nether && y == 127)) {
            return Material.BEDROCK;
        }
        if (y < 64) {
            return nether ? Material.NETHERRACK : Material.STONE;
        }
        return y == 64 && !nether ? Material.GRASS_BLOCK : Material.AIR;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public int getMaxHeight() { return environment == Environment.NETHER ? 256 : 320; }
    @Override public int getMinHeight() { return environment == Environment.NETHER ? 0 : -64; }
    /**
     * The x and z arguments are ignored and the block knows only its height, so two blocks at the
     * same y but different columns are indistinguishable, unlike on a real server.
     */
    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(y); }
    @Override public Chunk getChunkAt(int x, int z) { return new StandInChunk(x, z, this); }

    /** Completes on the main thread, as on Paper. */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        if (server.isPrimaryThread()) {
            return CompletableFuture.completedFuture(getChunkAt(x, z));
        }
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        server.post(() -> future.complete(getChunkAt(x, z)));
        return future;
    }

    @Override public Location getSpawnLocation() { return spawn.clone(); }

    @Override
    public boolean setSpawnLocation(Location location) {
        if (location.getWorld() != null && location.getWorld() != this) {
            return false;
        }
        spawn = location.clone();
        spawn.setWorld(this);
        return true;
    }

    @Override
    public void spawnParticle(Particle particle, Location l, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // A real server sends the particles to nearby players; this stub prints one line and
        // ignores count, offsets and extra.
        server.print("[" + name + "] [particle] " + particle.name() + " " + l.getX() + " " + l.getY() + " " + l.getZ());
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }

    private final class StandInBlock implements Block {
        private final int y;

        StandInBlock(int y) {
            this.y = y;
        }

        @Override public Material getType() { return typeAt(y); }
        @Override public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
        @Override public boolean isSolid() { return getType().isSolid(); }
    }

    private record StandInChunk(int x, int z, World world) implements Chunk {
    }
}
