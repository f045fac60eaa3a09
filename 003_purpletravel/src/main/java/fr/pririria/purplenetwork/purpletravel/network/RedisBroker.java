/*
 * Links this server to the network through Redis. Messages are published as JSON on one pub/sub
 * channel and received on a daemon thread, which hands them to the inherited handle for routing.
 * Players are moved between servers with a BungeeCord plugin message. initialize creates the pool
 * and registers the outgoing channel, so it must run before send or connect, and close undoes
 * both.
 */
package fr.pririria.purplenetwork.purpletravel.network;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.config.Settings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.JedisPubSub;

/**
 * Network broker using Redis Pub/Sub for messages and BungeeCord plugin
 * messages for moving players between servers.
 */
public class RedisBroker extends Broker implements PluginMessageListener {

    /**
     * Every server publishes and subscribes on this one channel, so each message also comes back
     * to its sender; handle drops it by source.
     */
    private static final String CHANNEL = "purpletravel:messages";
    private static final String BUNGEE_CHANNEL = "BungeeCord";

    private JedisPooled pool;
    private JedisPubSub subscriber;
    private Thread subscriberThread;

    public RedisBroker(PurpleTravel plugin) {
        super(plugin);
    }

    @Override
    public void initialize() {
        Settings settings = plugin.getSettings();
        DefaultJedisClientConfig.Builder config = DefaultJedisClientConfig.builder()
                .ssl(settings.isRedisSsl());
        if (settings.getRedisPassword() != null && !settings.getRedisPassword().isEmpty()) {
            config.password(settings.getRedisPassword());
        }
        pool = new JedisPooled(
                new HostAndPort(settings.getRedisHost(), settings.getRedisPort()),
                config.build()
        );
        // The discarded read forces a first connection, so an unreachable server throws here
        // before the subscriber starts.
        pool.get("purpletravel:ping");
        subscriber = new JedisPubSub() {
            @Override
            public void onMessage(String channel, String json) {
                Message message = Message.fromJson(json);
                // onMessage runs on the subscriber thread, so handling goes through
                // plugin.runSync. A null from unparseable JSON is dropped by handle's first check.
                plugin.runSync(() -> handle(message));
            }
        };
        subscriberThread = new Thread(() -> {
            try {
                // Blocks until unsubscribed or the connection fails. The warning is skipped once
                // the plugin is disabled.
                pool.subscribe(subscriber, CHANNEL);
            } catch (Exception exception) {
                if (plugin.isEnabled()) {
                    plugin.getLogger().warning("Redis subscription ended: " + exception.getMessage());
                }
            }
        }, "PurpleTravel-Redis");
        // A daemon thread never keeps the JVM alive while the subscription is still blocked.
        subscriberThread.setDaemon(true);
        subscriberThread.start();
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, BUNGEE_CHANNEL);
    }

    @Override
    public void close() {
        try {
            // Unsubscribing releases the blocked subscriber thread before the pool closes. Errors
            // are ignored so shutdown continues.
            if (subscriber != null && subscriber.isSubscribed()) subscriber.unsubscribe();
        } catch (Exception ignored) {
        }
        if (pool != null) pool.close();
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, BUNGEE_CHANNEL);
    }

    @Override
    public String getType() {
        return "REDIS";
    }

    @Override
    public void send(Message message) {
        // Runs through plugin.async, so a publish failure only shows up as a logged warning.
        plugin.async(() -> {
            try {
                pool.publish(CHANNEL, message.toJson());
            } catch (Exception exception) {
                plugin.getLogger().warning("Could not publish network message: "
                        + exception.getMessage());
            }
        });
    }

    @Override
    public void connect(Player player, String server) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The "Connect" subchannel followed by the server name, each written as modified UTF-8
            // with a two-byte length prefix.
            out.writeUTF("Connect");
            out.writeUTF(server);
            player.sendPluginMessage(plugin, BUNGEE_CHANNEL, bytes.toByteArray());
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not send player to " + server + ": "
                    + exception.getMessage());
        }
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player,
                                        byte @NotNull [] bytes) {
        // Connect is one-way.
    }
}
