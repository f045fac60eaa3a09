/*
 * Lists the actions that can involve a transaction, each mapped to a lowercase key such as
 * "random_teleport".
 */
package fr.pririria.purplenetwork.purpletravel.model;

/**
 * An action that can involve a transaction, identified by a lowercase key.
 */
public enum TransactionAction {
    ADDITIONAL_HOME_SLOT,
    MAKE_HOME_PUBLIC,
    RANDOM_TELEPORT,
    HOME_TELEPORT,
    PUBLIC_HOME_TELEPORT,
    WARP_TELEPORT,
    SPAWN_TELEPORT,
    SEND_TELEPORT_REQUEST,
    ACCEPT_TELEPORT_REQUEST,
    BACK_COMMAND;

    public String key() {
        return name().toLowerCase();
    }

    /**
     * Matches ignoring case, so both key() output and the constant name resolve. A null or unknown
     * key returns null rather than throwing.
     */
    public static TransactionAction fromKey(String key) {
        for (TransactionAction action : values()) {
            if (action.name().equalsIgnoreCase(key)) return action;
        }
        return null;
    }
}
