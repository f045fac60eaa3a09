package fr.pririria.purplenetwork.purpletravel.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * A channel used to exchange messages between the servers of the network.
 */
public abstract class Broker {

    /**
     * The owning plugin.
     */
    protected final PurpleTravel plugin;

    /**
     * Creates a broker bound to a plugin.
     *
     * @param plugin the owning plugin
     */
    protected Broker(PurpleTravel plugin) {
        this.plugin = plugin;
    }

    /**
     * Connects to the underlying infrastructure.
     *
     * @throws Exception when the infrastructure is unreachable
     */
    public abstract void initialize() throws Exception;

    /**
     * Disconnects and releases every resource.
     */
    public abstract void close();

    /**
     * Identifies the concrete broker.
     *
     * @return the broker type
     */
    public abstract String getType();

    /**
     * Publishes a message to the network.
     *
     * @param message the message to send
     */
    public abstract void send(Message message);

    /**
     * Sends a player to another server.
     *
     * @param player the player to send
     * @param server the target server name
     */
    public abstract void connect(Player player, String server);

    /**
     * The name this server is known by across the network.
     *
     * @return the server name
     */
    protected String serverName() {
        return plugin.getSettings().getServerName();
    }

    /**
     * Builds an outgoing message originating from this server.
     *
     * @param type    the kind of message
     * @param target  a server name or {@link Message#TARGET_ALL}
     * @param payload the message data
     * @return the assembled message
     */
    public Message create(Message.Type type, String target, JsonObject payload) {
        return new Message(type, serverName(), target, payload);
    }

    /**
     * Routes an incoming message to the matching service.
     *
     * @param message the received message
     */
    protected void handle(Message message) {
        // fromJson yields null for malformed JSON, and an unknown type name leaves type null. Both
        // are dropped here.
        if (message == null || message.getType() == null) return;
        if (!message.isFor(serverName())) return; // addressed to another server
        // Broadcasts also reach the sender, so without this check a server would process its own
        // messages.
        if (serverName().equalsIgnoreCase(message.getSource())) return; // our own
        // getPayload never returns null, so the cases below can read it directly.
        JsonObject payload = message.getPayload();
        switch (message.getType()) {
            case TELEPORT_REQUEST -> plugin.getRequestService().handleRemoteRequest(payload);
            case TELEPORT_REQUEST_RESPONSE ->
                    plugin.getRequestService().handleRemoteResponse(payload);
            case RTP_REQUEST ->
                    plugin.getRtpService().handleRemoteRequest(message.getSource(), payload);
            case RTP_RESPONSE -> plugin.getRtpService().handleRemoteResponse(payload);
            // The sending server's name travels with its list. A missing "players" array becomes
            // an empty list.
            case PLAYER_LIST -> plugin.getUserService()
                    .setNetworkPlayers(message.getSource(),
                            toList(payload.getAsJsonArray("players")));
            // The payload must carry "owner" as a string.
            case HOME_UPDATE ->
                    plugin.getHomeService().handleRemoteUpdate(payload.get("owner").getAsString());
            // The payload is ignored, and any warp change invalidates the whole cache.
            case WARP_UPDATE -> plugin.getWarpService().invalidateCache();
            case TELEPORT_PLAYER -> plugin.getTeleportService().handleRemoteTeleport(payload);
        }
    }

    /**
     * A null array gives an empty list rather than failing.
     */
    private static List<String> toList(JsonArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) for (JsonElement element : array) out.add(element.getAsString());
        return out;
    }

    /**
     * Broadcasts this server's online players to every server.
     */
    public void pushPlayerList() {
        // Only names are sent. Receivers get the server name from the message source.
        JsonArray players = new JsonArray();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            players.add(player.getName());
        }
        JsonObject payload = new JsonObject();
        payload.add("players", players);
        send(create(Message.Type.PLAYER_LIST, Message.TARGET_ALL, payload));
    }
}
