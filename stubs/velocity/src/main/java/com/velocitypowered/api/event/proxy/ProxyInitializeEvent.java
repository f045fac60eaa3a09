// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.event.proxy;

/** Fired once the proxy has loaded its plug-ins and is starting. */
public final class ProxyInitializeEvent {
    @Override
    public String toString() {
        return "ProxyInitializeEvent";
    }
}
