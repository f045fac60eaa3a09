// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
