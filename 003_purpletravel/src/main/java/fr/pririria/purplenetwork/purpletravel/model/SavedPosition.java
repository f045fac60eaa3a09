/*
 * Holds one saved place with its identity, name, description, Position, and creation and update
 * instants, as a plain mutable record. The uuid and createdAt are fixed at construction, while
 * name, description, position and updatedAt change through setters. No setter touches updatedAt,
 * so code that edits a saved place must call setUpdatedAt itself if the change should show there.
 */
package fr.pririria.purplenetwork.purpletravel.model;

import java.time.Instant;
import java.util.UUID;

/**
 * A named, described position kept in the database (the base of homes and warps).
 */
public class SavedPosition {

    private final UUID uuid;
    private String name;
    private String description;
    private Position position;
    private final Instant createdAt;
    private Instant updatedAt;

    /**
     * Stores each argument as given, with no null check and no check that updatedAt comes after
     * createdAt.
     */
    public SavedPosition(UUID uuid, String name, String description, Position position,
                         Instant createdAt, Instant updatedAt) {
        this.uuid = uuid;
        this.name = name;
        this.description = description;
        this.position = position;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public UUID getUuid() { return uuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Position getPosition() { return position; }
    public void setPosition(Position position) { this.position = position; }
    public Instant getCreatedAt() { return createdAt; }
    public Instant getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Instant updatedAt) { this.updatedAt = updatedAt; }
}
