// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.event;

import org.bukkit.Bukkit;

/**
 * Identifies the listeners of one event class. The stand-in keeps the registered listeners in the
 * running server, keyed by this list, so that no listener outlives its server.
 */
public class HandlerList {

    public HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        standin.bukkit.EventBus.of(Bukkit.getServer()).unregister(null, listener);
    }
}
