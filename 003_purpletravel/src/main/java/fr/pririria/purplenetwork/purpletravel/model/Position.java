/*
 * Holds an immutable location, made of coordinates, view angles, a world name and optional world
 * UUID and server name, that converts to and from Bukkit Locations and Gson JSON objects. A world
 * is resolved only when toLocation is called, so a position may name a world or server that is not
 * loaded here. toJson leaves out a null UUID or server, and fromJson restores their absence as
 * null.
 */
package fr.pririria.purplenetwork.purpletravel.model;

import com.google.gson.JsonObject;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * An immutable location on a named world of a named server of the network.
 */
public final class Position {

    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private final String worldName;
    /** May be null (imported or hand-written positions). */
    private final UUID worldUuid;
    /** May be null, meaning this server. */
    private final String serverName;

    public Position(double x, double y, double z, float yaw, float pitch, String worldName, UUID worldUuid,
                    String serverName) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.worldName = worldName;
        this.worldUuid = worldUuid;
        this.serverName = serverName;
    }

    /**
     * The location must have a world; a null world would throw here. Both the world's name and its
     * UUID are captured.
     */
    public static Position of(Location location, String serverName) {
        World world = location.getWorld();
        return new Position(location.getX(), location.getY(), location.getZ(), location.getYaw(),
                location.getPitch(), world.getName(), world.getUID(), serverName);
    }

    /**
     * The world is looked up by uuid, then by name; null when neither is loaded here.
     */
    public Location toLocation() {
        // UUID lookup first; the name fallback covers positions with no UUID or whose UUID matches
        // no loaded world, such as a world of the same name with a new UUID.
        World world = worldUuid == null ? null : Bukkit.getWorld(worldUuid);
        if (world == null && worldName != null) {
            world = Bukkit.getWorld(worldName);
        }
        // Callers must handle null, which means the world isn't loaded on this server.
        return world == null ? null : new Location(world, x, y, z, yaw, pitch);
    }

    /** A position without a server name belongs to every server. */
    public boolean isOnServer(String server) {
        // Case-insensitive: a stored "Lobby" matches "lobby".
        return serverName == null || serverName.equalsIgnoreCase(server);
    }

    /**
     * Keys use snake_case; world_uuid and server_name are written only when set, so fromJson reads
     * their absence back as null.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
        // Yaw and pitch are floats widened to JSON numbers; fromJson narrows them back with
        // getAsFloat.
        json.addProperty("yaw", yaw);
        json.addProperty("pitch", pitch);
        json.addProperty("world_name", worldName);
        if (worldUuid != null) json.addProperty("world_uuid", worldUuid.toString());
        if (serverName != null) json.addProperty("server_name", serverName);
        return json;
    }

    public static Position fromJson(JsonObject json) {
        // x, y, z, yaw and pitch are required, and world_uuid must parse as a UUID. Example:
        // {"x":1,"y":64,"z":-3,"yaw":90,"pitch":0,"world_name":"world"} gives a position with null
        // UUID and server, which isOnServer then matches on any server.
        return new Position(json.get("x").getAsDouble(), json.get("y").getAsDouble(), json.get("z").getAsDouble(),
                json.get("yaw").getAsFloat(), json.get("pitch").getAsFloat(),
                json.has("world_name") ? json.get("world_name").getAsString() : null,
                json.has("world_uuid") ? UUID.fromString(json.get("world_uuid").getAsString()) : null,
                json.has("server_name") ? json.get("server_name").getAsString() : null);
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public String getWorldName() { return worldName; }
    public UUID getWorldUuid() { return worldUuid; }
    public String getServerName() { return serverName; }
}
