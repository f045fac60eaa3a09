// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.scheduler;

/** A task handed to the {@link Scheduler}. */
public interface ScheduledTask {
    Object plugin();

    void cancel();
}
