package fr.pririria.purplenetwork.purpletravel.model;

import java.time.Instant;
import java.util.UUID;

/**
 * A player's home. Homes beyond the owner's limit are kept but flagged inactive.
 */
public class Home extends SavedPosition {

    private final UUID ownerUuid;
    private final String ownerName;
    private boolean isPublic;
    /** True until the owner's limit is applied to the list the home belongs to. */
    private boolean active = true;

    public Home(UUID uuid, UUID ownerUuid, String ownerName, String name, String description, Position position,
                boolean isPublic, Instant createdAt, Instant updatedAt) {
        super(uuid, name, description, position, createdAt, updatedAt);
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
        this.isPublic = isPublic;
    }

    public UUID getOwnerUuid() { return ownerUuid; }
    public String getOwnerName() { return ownerName; }
    public boolean isPublic() { return isPublic; }
    public void setPublic(boolean isPublic) { this.isPublic = isPublic; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    /** The {@code Owner.home} form the home commands take. */
    public String getIdentifier() {
        return ownerName + "." + getName();
    }
}
