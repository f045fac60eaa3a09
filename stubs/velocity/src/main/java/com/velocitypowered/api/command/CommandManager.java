// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.command;

/** Holds the proxy's commands. */
public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
