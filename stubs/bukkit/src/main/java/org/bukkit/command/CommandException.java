// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException() { super(); }
    public CommandException(String msg) { super(msg); }
    public CommandException(String msg, Throwable cause) { super(msg, cause); }
}
