package fr.pririria.purplenetwork.purpletravel.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A unit of communication between servers, transported as JSON.
 */
public class Message {

    /** The destination value addressing every server on the network. */
    public static final String TARGET_ALL = "ALL";

    /**
     * Gson instances are thread-safe, so one shared instance serves serialization on any thread.
     */
    private static final Gson GSON = new Gson();

    /** The purpose of a message. */
    public enum Type {
        /** A teleport request sent to another server. */
        TELEPORT_REQUEST,
        /** An answer to a teleport request. */
        TELEPORT_REQUEST_RESPONSE,
        /** A random teleport request handled by another server. */
        RTP_REQUEST,
        /** An answer to a random teleport request. */
        RTP_RESPONSE,
        /** A server reports its currently online players. */
        PLAYER_LIST,
        /** A player's homes changed and must be refreshed elsewhere. */
        HOME_UPDATE,
        /** Global warps changed and must be refreshed elsewhere. */
        WARP_UPDATE,
        /** Asks another server to teleport a player. */
        TELEPORT_PLAYER
    }

    /**
     * Non-final so Gson can fill them after the no-arg constructor. Their names are the JSON keys
     * on the wire, so renaming one breaks exchange with servers that still use the old name.
     */
    private Type type;
    private String source;
    private String target;
    private JsonObject payload;

    /** Required by Gson. */
    public Message() {
    }

    /**
     * Creates a message.
     *
     * @param type    the purpose of the message
     * @param source  the sending server
     * @param target  a server name or {@link #TARGET_ALL}
     * @param payload the data to transmit
     */
    public Message(Type type, String source, String target, JsonObject payload) {
        this.type = type;
        this.source = source;
        this.target = target;
        // A null payload is stored as an empty object.
        this.payload = payload == null ? new JsonObject() : payload;
    }

    /** @return the purpose of this message */
    public Type getType() { return type; }

    /** @return the server that created the message */
    public String getSource() { return source; }

    /** @return the addressed server or the broadcast value */
    public String getTarget() { return target; }

    /** @return the carried data, never {@code null} */
    public JsonObject getPayload() { return payload == null ? new JsonObject() : payload; }

    /** @return whether this server should process the message */
    public boolean isFor(String serverName) {
        // Broadcast matching needs the exact value "ALL", while server names compare ignoring
        // case. A null target matches nothing.
        return TARGET_ALL.equals(target)
                || (target != null && target.equalsIgnoreCase(serverName));
    }

    /**
     * Serializes the message to JSON.
     *
     * @return the transport representation
     */
    public String toJson() {
        // Writes the four fields, with type as its constant name.
        return GSON.toJson(this);
    }

    /**
     * @param json a message previously produced by {@link #toJson()}
     * @return the parsed message, or {@code null} when the input is invalid
     */
    public static Message fromJson(String json) {
        try {
            // Any parse failure is swallowed and returns null, and Gson also returns null for null
            // or empty input. Callers must handle null.
            return GSON.fromJson(json, Message.class);
        } catch (Exception exception) {
            return null;
        }
    }
}
