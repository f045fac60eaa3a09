/*
 * Holds one punishment record and answers time questions about it. A duration of zero or less
 * makes it permanent; otherwise the end date is the start date plus the duration. Expiry and
 * remaining time are measured against the system clock on every call. Only the active flag and the
 * revoker fields can change after construction, through setters.
 */
package fr.pririria.purplenetwork.purplepunish.common.model;

import java.time.Instant;
import java.util.UUID;

public final class Punishment {

    private final long id;
    private final PunishmentType type;

    private final UUID targetUuid;
    private final String targetName;

    private final UUID operatorUuid;
    private final String operatorName;

    private final String reason;

    private final Instant startDate;

    /** Duration in milliseconds. Zero or negative = permanent. */
    private final long durationMillis;

    /**
     * A punishment can still be flagged active after its end date has passed, so callers wanting
     * the real state use isCurrentlyActive.
     */
    private boolean active;

    /**
     * The builder always passes null for these three fields; they get values only through the
     * setters.
     */
    private UUID revokerUuid;
    private String revokerName;
    private Instant revokeDate;

    public Punishment(long id,
                      PunishmentType type,
                      UUID targetUuid,
                      String targetName,
                      UUID operatorUuid,
                      String operatorName,
                      String reason,
                      Instant startDate,
                      long durationMillis,
                      boolean active,
                      UUID revokerUuid,
                      String revokerName,
                      Instant revokeDate) {
        this.id = id;
        this.type = type;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.operatorUuid = operatorUuid;
        this.operatorName = operatorName;
        this.reason = reason;
        this.startDate = startDate;
        this.durationMillis = durationMillis;
        this.active = active;
        this.revokerUuid = revokerUuid;
        this.revokerName = revokerName;
        this.revokeDate = revokeDate;
    }

    public long getId() {
        return id;
    }

    public PunishmentType getType() {
        return type;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public String getTargetName() {
        return targetName;
    }

    public UUID getOperatorUuid() {
        return operatorUuid;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getReason() {
        return reason;
    }

    public Instant getStartDate() {
        return startDate;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public boolean isActive() {
        return active;
    }

    public UUID getRevokerUuid() {
        return revokerUuid;
    }

    public String getRevokerName() {
        return revokerName;
    }

    public Instant getRevokeDate() {
        return revokeDate;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRevokerUuid(UUID uuid) {
        this.revokerUuid = uuid;
    }

    public void setRevokerName(String name) {
        this.revokerName = name;
    }

    public void setRevokeDate(Instant date) {
        this.revokeDate = date;
    }

    public boolean isPermanent() {
        return durationMillis <= 0;
    }

    /** Returns the end date, or null for permanent punishments. */
    public Instant getEndDate() {
        // A timed punishment needs a non-null startDate here. For example, a start of 12:00:00
        // plus 3600000 ms gives an end of 13:00:00.
        if (isPermanent()) return null;
        return startDate.plusMillis(durationMillis);
    }

    public boolean hasExpired() {
        if (isPermanent()) return false;
        // Expiry is strictly after the end, so the exact end instant still counts as not expired.
        return Instant.now().isAfter(getEndDate());
    }

    public long getRemainingMillis() {
        // -1 marks a permanent punishment, which cannot be confused with the clamped 0 of an
        // expired one.
        if (isPermanent()) return -1;
        long remaining = getEndDate().toEpochMilli() - System.currentTimeMillis();
        // Clamps to 0 once the end is past. For example, an end 5000 ms ago gives -5000, which
        // becomes 0.
        return Math.max(0, remaining);
    }

    /**
     * Requires both the stored flag and the time window, so revoked punishments and expired ones
     * both read as inactive.
     */
    public boolean isCurrentlyActive() {
        return active && !hasExpired();
    }
}
