// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    CompletableFuture<Boolean> teleportAsync(Location location);
}
