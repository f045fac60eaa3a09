// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.event;

public interface Listener {
}
