// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.command;

/** One run of a command: who runs it and with which arguments. */
public interface CommandInvocation<T> {
    CommandSource source();

    T arguments();
}
