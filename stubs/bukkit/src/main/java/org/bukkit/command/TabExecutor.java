// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
