// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.command;

/** A command registered with the {@link CommandManager}. */
public interface Command {
}
