// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit;

/** A sound, looked up through {@link Registry#SOUNDS} (an interface, as in Paper 1.21.3+). */
public interface Sound extends Keyed {
}
