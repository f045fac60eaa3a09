// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface PluginMessageRecipient {
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
