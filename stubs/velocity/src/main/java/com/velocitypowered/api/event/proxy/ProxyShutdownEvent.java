// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.event.proxy;

/** Fired when the proxy shuts down. */
public final class ProxyShutdownEvent {
    @Override
    public String toString() {
        return "ProxyShutdownEvent";
    }
}
