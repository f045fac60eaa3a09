/*
 * Connects to Redis from configuration and carries punishment events between servers over one
 * pub/sub channel. publish stamps each payload with its event name and this server's id and sends
 * it as JSON. subscribe starts a daemon thread that blocks on the channel, drops messages carrying
 * this server's own id and passes the rest to the handler registered through on for that event.
 * Handlers can be registered before or after subscribe, since the map is read on each message.
 * shutdown ends the subscription and then closes the pool. When Redis is disabled the pool stays
 * null, so subscribe and publish return at once.
 */
package fr.pririria.purplenetwork.purplepunish.common.redis;

import fr.pririria.purplenetwork.purplepunish.common.config.ConfigManager;
import com.google.gson.Gson;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Optional Redis bridge for cross-server punishment syncs and cache invalidation.
 * If {@code redis.enabled=false}, subscribing and publishing are no-ops.
 */
public final class RedisManager {

    /**
     * Every server publishes and listens on this single channel; the event name inside the JSON,
     * not the channel, selects the handler.
     */
    public static final String CHANNEL = "purplepunish:events";
    public static final String EVENT_NEW = "NEW_PUNISHMENT";
    public static final String EVENT_REVOKE = "REVOKE_PUNISHMENT";
    public static final String EVENT_CACHE_INVALIDATE = "CACHE_INVALIDATE";

    private final Logger logger;
    private final boolean enabled;
    /**
     * Stamped on outgoing messages and compared with incoming ones, so servers sharing one Redis
     * need distinct ids or they drop each other's events.
     */
    private final String serverId;
    private final Gson gson = new Gson();
    private JedisPool pool;
    private Thread subscriberThread;
    /**
     * Written by the subscriber thread and read by shutdown on another thread, hence volatile; it
     * stays null until that thread has built it.
     */
    private volatile JedisPubSub subscriber;
    /** Set by shutdown, for a subscription that it came too early to end. */
    private volatile boolean closing;
    /**
     * Holds one handler per event name, and a later on call for the same name replaces the earlier
     * one. It is concurrent because the subscriber thread reads it while other threads register.
     */
    private final Map<String, Consumer<Map<String, Object>>> handlers = new ConcurrentHashMap<>();

    public RedisManager(ConfigManager config, Logger logger) {
        this.logger = logger;
        this.enabled = config.getBoolean("redis.enabled", false);
        this.serverId = config.getString("redis.server-id", "default");
        if (!enabled) {
            logger.info("[PurplePunish] Redis disabled.");
            return;
        }
        String host = config.getString("redis.host", "localhost");
        int port = config.getInt("redis.port", 6379);
        String password = config.getString("redis.password", "");
        int database = config.getInt("redis.database", 0);
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(8);
        poolConfig.setMaxIdle(4);
        poolConfig.setMinIdle(1);
        // Without a password, the pool is built from host, port and the 2000 ms timeout only.
        if (password == null || password.isEmpty()) {
            this.pool = new JedisPool(poolConfig, host, port, 2000);
        } else {
            this.pool = new JedisPool(poolConfig, host, port, 2000, password, database);
        }
        logger.info("[PurplePunish] Redis connected to " + host + ":" + port);
    }

    public boolean isEnabled() {
        return enabled && pool != null;
    }

    public String getServerId() {
        return serverId;
    }

    public void subscribe() {
        if (!isEnabled()) return;
        subscriberThread = new Thread(() -> {
            // jedis.subscribe blocks this thread until the subscription ends, so the connection is
            // held for its whole life and returned to the pool afterwards.
            try (Jedis jedis = pool.getResource()) {
                subscriber = new JedisPubSub() {
                    @Override
                    public void onMessage(String channel, String message) {
                        try {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> data = gson.fromJson(message, Map.class);
                            String sender = (String) data.get("server");
                            if (serverId.equals(sender)) return; // ignore self echoes
                            String event = (String) data.get("event");
                            Consumer<Map<String, Object>> h = handlers.get(event);
                            if (h != null) h.accept(data);
                        } catch (Exception ex) {
                            logger.log(Level.WARNING, "Failed to handle redis message", ex);
                        }
                    }

                    @Override
                    public void onSubscribe(String channel, int subscribedChannels) {
                        // Covers a shutdown that ran before subscriber was assigned: once the
                        // subscription is live the flag is seen and the subscription is ended at
                        // once.
                        if (closing) unsubscribe();
                    }
                };
                jedis.subscribe(subscriber, CHANNEL);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Redis subscriber crashed", ex);
            }
        }, "PurplePunish-Redis-Subscriber");
        subscriberThread.setDaemon(true);
        subscriberThread.start();
    }

    public void on(String event, Consumer<Map<String, Object>> handler) {
        handlers.put(event, handler);
    }

    public void publish(String event, Map<String, Object> payload) {
        if (!isEnabled()) return;
        try (Jedis jedis = pool.getResource()) {
            // Writes into the caller's map, so it must be mutable; these keys overwrite any
            // "event" or "server" entry the caller set.
            payload.put("event", event);
            payload.put("server", serverId);
            jedis.publish(CHANNEL, gson.toJson(payload));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to publish redis event", ex);
        }
    }

    public void shutdown() {
        closing = true;
        if (subscriber != null) {
            try {
                // Unsubscribing makes the blocking subscribe call return, so the subscriber thread
                // gives back its connection before the pool is closed.
                subscriber.unsubscribe();
            } catch (Exception ignored) {
            }
        }
        if (pool != null && !pool.isClosed()) {
            pool.close();
        }
    }
}
