/*
 * The punishment kinds, each flagged for whether it takes a duration; only KICK does not.
 * lowerName uses the default locale.
 */
package fr.pririria.purplenetwork.purplepunish.common.model;

public enum PunishmentType {

    BAN(true),
    BANIP(true),
    MUTE(true),
    WARN(true),
    KICK(false);

    private final boolean canHaveDuration;

    PunishmentType(boolean canHaveDuration) {
        this.canHaveDuration = canHaveDuration;
    }

    public boolean canHaveDuration() {
        return canHaveDuration;
    }

    public String lowerName() {
        return name().toLowerCase();
    }
}
