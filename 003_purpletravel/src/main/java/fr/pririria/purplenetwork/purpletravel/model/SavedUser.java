/*
 * Mutable stored account data for one player. The UUID is fixed at construction, while the name,
 * the number of home slots and the flag for ignoring teleport requests can be replaced through
 * setters.
 */
package fr.pririria.purplenetwork.purpletravel.model;

import java.util.UUID;

/**
 * A player's stored account data.
 */
public class SavedUser {
    private final UUID uuid;
    private String username;
    /**
     * Stored as given, with no bounds checked here, so zero or negative counts pass through
     * unchanged.
     */
    private int homeSlots;
    private boolean ignoringRequests;

    public SavedUser(UUID uuid, String username, int homeSlots, boolean ignoringRequests) {
        this.uuid = uuid;
        this.username = username;
        this.homeSlots = homeSlots;
        this.ignoringRequests = ignoringRequests;
    }

    public UUID getUuid() { return uuid; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public int getHomeSlots() { return homeSlots; }
    public void setHomeSlots(int homeSlots) { this.homeSlots = homeSlots; }
    public boolean isIgnoringRequests() { return ignoringRequests; }
    public void setIgnoringRequests(boolean ignoringRequests) { this.ignoringRequests = ignoringRequests; }
}
