/*
 * Assembles a new Punishment step by step with defaults, then checks the required fields in build.
 * Each setter returns the builder so calls can be chained. Revocation data is never set here.
 */
package fr.pririria.purplenetwork.purplepunish.common.model;

import java.time.Instant;
import java.util.UUID;

public final class PunishmentBuilder {

    /**
     * Stays -1 unless id is called.
     */
    private long id = -1;
    private PunishmentType type;
    private UUID targetUuid;
    private String targetName;
    private UUID operatorUuid;
    private String operatorName;
    /**
     * The default reason is used whenever reason is not called.
     */
    private String reason = "No reason specified.";
    /**
     * Captured when the builder is created, not when build runs.
     */
    private Instant startDate = Instant.now();
    /**
     * The default of 0 makes the result permanent through Punishment.isPermanent.
     */
    private long durationMillis = 0;
    private boolean active = true;

    public PunishmentBuilder id(long id) {
        this.id = id;
        return this;
    }

    public PunishmentBuilder type(PunishmentType type) {
        this.type = type;
        return this;
    }

    public PunishmentBuilder target(UUID uuid, String name) {
        this.targetUuid = uuid;
        this.targetName = name;
        return this;
    }

    public PunishmentBuilder operator(UUID uuid, String name) {
        this.operatorUuid = uuid;
        this.operatorName = name;
        return this;
    }

    public PunishmentBuilder reason(String reason) {
        this.reason = reason;
        return this;
    }

    public PunishmentBuilder startDate(Instant date) {
        this.startDate = date;
        return this;
    }

    public PunishmentBuilder duration(long millis) {
        this.durationMillis = millis;
        return this;
    }

    public PunishmentBuilder active(boolean active) {
        this.active = active;
        return this;
    }

    public Punishment build() {
        // Type and target UUID are the only checked fields. Names, operator and reason may be
        // null.
        if (type == null) throw new IllegalStateException("Punishment type is required");
        if (targetUuid == null) throw new IllegalStateException("Target UUID is required");

        return new Punishment(
                id,
                type,
                targetUuid,
                targetName,
                operatorUuid,
                operatorName,
                reason,
                startDate,
                durationMillis,
                active,
                null,
                null,
                null
        );
    }
}
