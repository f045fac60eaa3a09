// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
