// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.event;

/** The order in which subscribers of one event are called. */
public enum PostOrder {
    FIRST, EARLY, NORMAL, LATE, LAST
}
