/*
 * A saved position that adds a permission node derived from its name.
 */
package fr.pririria.purplenetwork.purpletravel.model;

import java.time.Instant;
import java.util.UUID;

/**
 * A server-owned teleport destination usable by any authorized player.
 */
public class Warp extends SavedPosition {

    public Warp(UUID uuid, String name, String description, Position position,
                Instant createdAt, Instant updatedAt) {
        super(uuid, name, description, position, createdAt, updatedAt);
    }

    /**
     * Lowercases the name, so a warp named "Spawn" needs purpletravel.warp.spawn.
     */
    public String getPermission() {
        return "purpletravel.warp." + getName().toLowerCase();
    }
}
