// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException() { super(); }
    public IllegalPluginAccessException(String msg) { super(msg); }
}
