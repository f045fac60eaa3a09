// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.event;

/** Registers listeners whose {@link Subscribe} methods receive events. */
public interface EventManager {
    void register(Object plugin, Object listener);
}
