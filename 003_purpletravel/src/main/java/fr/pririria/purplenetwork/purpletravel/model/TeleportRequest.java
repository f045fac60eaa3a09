/*
 * Holds one immutable teleport request between two players. The requester is identified by UUID,
 * name and server, and the target only by name. The expiry instant is compared with the clock on
 * every call rather than kept as a flag.
 */
package fr.pririria.purplenetwork.purpletravel.model;

import java.time.Instant;
import java.util.UUID;

/**
 * A teleport request between two players, valid until its expiry.
 */
public class TeleportRequest {

    public enum Type {
        /** The requester wants to teleport to the target. */
        TPA,
        /** The requester wants the target to teleport to them. */
        TPA_HERE
    }

    private final Type type;
    private final UUID requesterUuid;
    private final String requesterName;
    private final String requesterServer;
    private final String targetName;
    private final Instant expiry;

    public TeleportRequest(Type type, UUID requesterUuid, String requesterName, String requesterServer,
                           String targetName, Instant expiry) {
        this.type = type;
        this.requesterUuid = requesterUuid;
        this.requesterName = requesterName;
        this.requesterServer = requesterServer;
        this.targetName = targetName;
        this.expiry = expiry;
    }

    public Type getType() { return type; }

    public UUID getRequesterUuid() { return requesterUuid; }

    public String getRequesterName() { return requesterName; }

    public String getRequesterServer() { return requesterServer; }

    public String getTargetName() { return targetName; }

    public Instant getExpiry() { return expiry; }

    /**
     * Strictly after, so at the exact expiry instant the request still counts as valid.
     */
    public boolean hasExpired() {
        return Instant.now().isAfter(expiry);
    }

    public long secondsUntilExpiry() {
        // Compares truncated epoch seconds, clamped at zero. With about 90.5 s left the result is
        // 90 or 91, and a past expiry yields 0 rather than a negative count.
        return Math.max(0, expiry.getEpochSecond() - Instant.now().getEpochSecond());
    }
}
