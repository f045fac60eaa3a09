// Stand-in for the Bukkit/Paper API (configuration), not the real server.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException() { super(); }
    public InvalidConfigurationException(String msg) { super(msg); }
    public InvalidConfigurationException(Throwable cause) { super(cause); }
    public InvalidConfigurationException(String msg, Throwable cause) { super(msg, cause); }
}
