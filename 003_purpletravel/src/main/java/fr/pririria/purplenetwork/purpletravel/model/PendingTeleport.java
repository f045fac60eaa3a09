/*
 * Describes a teleport not yet carried out, aimed at either a stored position or a named player.
 * The two static factories are the only way to build one, and each leaves the other target null,
 * so callers check getType before reading a getter.
 */
package fr.pririria.purplenetwork.purpletravel.model;

/**
 * A teleport still to be completed, towards either a position or a player.
 */
public class PendingTeleport {

    public enum Type {POSITION, PLAYER}

    private final Type type;
    private final Position position;
    private final String targetPlayer;

    /**
     * Private, so that the type always matches the target that was filled in.
     */
    private PendingTeleport(Type type, Position position, String targetPlayer) {
        this.type = type;
        this.position = position;
        this.targetPlayer = targetPlayer;
    }

    public static PendingTeleport toPosition(Position position) {
        return new PendingTeleport(Type.POSITION, position, null);
    }

    public static PendingTeleport toPlayer(String targetPlayer) {
        return new PendingTeleport(Type.PLAYER, null, targetPlayer);
    }

    public Type getType() {
        return type;
    }

    public Position getPosition() {
        return position;
    }

    public String getTargetPlayer() {
        return targetPlayer;
    }
}
