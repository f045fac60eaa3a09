// Stand-in for the Bukkit/Paper server (host part), not the real server.
package standin.bukkit;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

/** The plug-in channels registered by plug-ins, outgoing and incoming. */
final class StandInMessenger implements Messenger {
    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // No check of the channel name is made here, unlike Bukkit's messenger, which rejects an
        // invalid channel name.
        outgoing.computeIfAbsent(plugin, k -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        Set<String> channels = outgoing.get(plugin);
        if (channels != null) {
            channels.remove(channel);
        }
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.remove(plugin);
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(this, plugin, channel, listener);
        // A registration that repeats one already present is kept, so its listener gets each
        // message twice; Bukkit refuses it with an IllegalArgumentException.
        incoming.add(registration);
        return registration;
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.removeIf(r -> r.getPlugin() == plugin && r.getChannel().equals(channel) && r.getListener() == listener);
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        incoming.removeIf(r -> r.getPlugin() == plugin && r.getChannel().equals(channel));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(r -> r.getPlugin() == plugin);
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListenerRegistration r : incoming) {
            if (r.getChannel().equals(channel)) {
                try {
                    r.getListener().onPluginMessageReceived(channel, source, message);
                } catch (Throwable t) {
                    r.getPlugin().getLogger().log(Level.WARNING, "Could not pass incoming plugin message to " + r.getPlugin(), t);
                }
            }
        }
    }
}
