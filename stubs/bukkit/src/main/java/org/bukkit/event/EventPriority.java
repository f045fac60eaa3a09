// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.event;

/** Listener order: LOWEST runs first, MONITOR last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR;

    public int getSlot() {
        return ordinal();
    }
}
