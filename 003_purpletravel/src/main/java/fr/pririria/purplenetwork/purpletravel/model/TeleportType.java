package fr.pririria.purplenetwork.purpletravel.model;

/**
 * Every supported way to travel.
 */
public enum TeleportType {
    /**
     * Plain categories, with no behaviour attached to any constant here.
     */
    HOME,
    PUBLIC_HOME,
    WARP,
    SPAWN,
    TP,
    REQUEST,
    RTP,
    BACK,
    OFFLINE,
    ADMIN,
    API
}
