/*
 * Carries network messages between servers through the proxy's BungeeCord plugin channel. send
 * turns a Message into JSON and wraps it in a Forward request for message.getTarget() under a
 * fixed sub-channel. onPluginMessageReceived reads the sub-channel, length and JSON back and
 * passes the rebuilt Message to handle. connect asks the proxy to move a player with a Connect
 * request. initialize registers both channel directions and must run before any traffic, and close
 * removes them again.
 */
package fr.pririria.purplenetwork.purpletravel.network;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

/**
 * Network broker over the proxy's BungeeCord plugin channel: messages travel as "Forward" to a
 * named server or to ALL, players move with "Connect". A plugin message needs an online player to
 * carry it, so messages sent while this server is empty are dropped.
 */
public class PluginMessageBroker extends Broker implements PluginMessageListener {

    private static final String BUNGEE_CHANNEL = "BungeeCord";
    /** The Forward sub-channel carrying PurpleTravel messages. */
    private static final String SUBCHANNEL = "purpletravel:messages";

    public PluginMessageBroker(PurpleTravel plugin) {
        super(plugin);
    }

    @Override
    public void initialize() {
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, BUNGEE_CHANNEL);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, BUNGEE_CHANNEL, this);
    }

    @Override
    public void close() {
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, BUNGEE_CHANNEL, this);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, BUNGEE_CHANNEL);
    }

    @Override
    public String getType() {
        return "PLUGIN_MESSAGE";
    }

    @Override
    public void send(Message message) {
        // A plugin message rides on a player's connection, so any online player can carry it; with
        // nobody online the message is dropped without a warning.
        Player carrier = plugin.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
        if (carrier == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            byte[] data = message.toJson().getBytes(StandardCharsets.UTF_8);
            // Forward layout: command, target server name, sub-channel, two-byte length, then the
            // JSON bytes. The proxy strips the first two fields before delivery, leaving what
            // onPluginMessageReceived reads.
            out.writeUTF("Forward");
            out.writeUTF(message.getTarget());
            out.writeUTF(SUBCHANNEL);
            // Read back with readUnsignedShort, so this length field covers 0 to 65535.
            out.writeShort(data.length);
            out.write(data);
            carrier.sendPluginMessage(plugin, BUNGEE_CHANNEL, bytes.toByteArray());
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not send network message: " + exception.getMessage());
        }
    }

    @Override
    public void connect(Player player, String server) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("Connect");
            out.writeUTF(server);
            // Sent over the moving player's own connection, so no carrier lookup is needed here.
            player.sendPluginMessage(plugin, BUNGEE_CHANNEL, bytes.toByteArray());
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not send player to " + server + ": " + exception.getMessage());
        }
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, byte @NotNull [] bytes) {
        if (!BUNGEE_CHANNEL.equals(channel)) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // Payloads on the BungeeCord channel that do not start with this sub-channel are
            // ignored.
            if (!SUBCHANNEL.equals(in.readUTF())) {
                return;
            }
            byte[] data = new byte[in.readUnsignedShort()];
            in.readFully(data);
            Message message = Message.fromJson(new String(data, StandardCharsets.UTF_8));
            // Decoding happens here; handle is passed to plugin.runSync rather than being called
            // directly in this callback.
            plugin.runSync(() -> handle(message));
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not read network message: " + exception.getMessage());
        }
    }
}
