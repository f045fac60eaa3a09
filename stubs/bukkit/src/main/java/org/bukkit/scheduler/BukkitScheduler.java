// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.scheduler;

import java.util.concurrent.Executor;

import org.bukkit.plugin.Plugin;

/**
 * Far fewer methods than Bukkit's scheduler; there is no runTaskTimerAsynchronously.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task) throws IllegalArgumentException;
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) throws IllegalArgumentException;
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) throws IllegalArgumentException;
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) throws IllegalArgumentException;
    void cancelTasks(Plugin plugin);
    Executor getMainThreadExecutor(Plugin plugin);
}
