// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
