// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.command;

public interface CommandMap {
    boolean register(String label, String fallbackPrefix, Command command);
    boolean register(String fallbackPrefix, Command command);
    boolean dispatch(CommandSender sender, String commandLine) throws CommandException;
    Command getCommand(String name);
}
