/*
 * Keeps a queue of pending teleport requests for each target player and moves requests and answers
 * between players. It works directly on this server, or through broker messages broadcast to every
 * server. When the target is not on this server, send broadcasts a TELEPORT_REQUEST, and the
 * server that has the target passes it to deliver through handleRemoteRequest with no local
 * requester. respond takes the request out of the target's queue and fires an event. It then
 * teleports locally or broadcasts a TELEPORT_REQUEST_RESPONSE, which handleRemoteResponse acts on
 * where the requester is online. All these methods share the incoming map, and each deque in it is
 * locked while it is read or changed.
 */
package fr.pririria.purplenetwork.purpletravel.service;

import com.google.gson.JsonObject;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.api.event.TeleportRequestRespondEvent;
import fr.pririria.purplenetwork.purpletravel.api.event.TeleportRequestSendEvent;
import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.model.SavedUser;
import fr.pririria.purplenetwork.purpletravel.model.TeleportRequest;
import fr.pririria.purplenetwork.purpletravel.model.TeleportType;
import fr.pririria.purplenetwork.purpletravel.network.Message;
import fr.pririria.purplenetwork.purpletravel.ui.Buttons;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Handles /tpa and /tpahere, including the deferred cross-server case: when the target
 * isn't on this server, the request is broadcast to the network and answered over the same
 * channel once the target presses accept.
 */
public class RequestService {

    /** The outcome of {@link #send}. */
    public enum SendResult {
        /**
         * SENT is also returned after a broadcast, which only means the message left this server.
         * IGNORING covers both the target's ignore setting and a cancelled send event.
         */
        SENT, IGNORING, NOT_FOUND
    }

    private final PurpleTravel plugin;
    /**
     * Maps a target's UUID to its pending requests, newest at the head because deliver pushes to
     * the front. deliver keeps at most 10, and clear drops the whole entry.
     */
    private final Map<UUID, Deque<TeleportRequest>> incoming = new ConcurrentHashMap<>();

    public RequestService(PurpleTravel plugin) {
        this.plugin = plugin;
    }

    public SendResult send(Player requester, String targetName, TeleportRequest.Type type) {
        // The expiry is never shorter than 5 seconds. A setting of 0 or 3 gives 5 seconds, and 60
        // gives 60.
        Instant expiry = Instant.now().plusSeconds(Math.max(5, plugin.getSettings().getRequestExpiry()));
        TeleportRequest request = new TeleportRequest(type, requester.getUniqueId(),
                requester.getName(), plugin.getServerName(), targetName, expiry);

        // A target online here is always handled locally, so no network message is sent for it.
        Player local = Bukkit.getPlayerExact(targetName);
        if (local != null) {
            return deliver(request, local, requester);
        }

        // Broadcasts only when cross-server mode is on, a broker exists and the user service knows
        // a server for the name. Otherwise the request ends as NOT_FOUND.
        if (plugin.isCrossServer() && plugin.getBroker() != null
                && plugin.getUserService().findServerOf(targetName) != null) {
            JsonObject payload = new JsonObject();
            payload.addProperty("type", type.name());
            payload.addProperty("requester_uuid", requester.getUniqueId().toString());
            payload.addProperty("requester_name", requester.getName());
            payload.addProperty("requester_server", plugin.getServerName());
            payload.addProperty("target", targetName);
            // Sent as epoch seconds so the receiving server rebuilds the same deadline with
            // Instant.ofEpochSecond. Any fraction of a second is dropped.
            payload.addProperty("expiry", expiry.getEpochSecond());
            plugin.getBroker().send(plugin.getBroker().create(Message.Type.TELEPORT_REQUEST, Message.TARGET_ALL, payload));
            return SendResult.SENT;
        }

        return SendResult.NOT_FOUND;
    }

    /**
     * Checks the ignore flag, fires TeleportRequestSendEvent, queues the request, then shows
     * clickable buttons. localRequester is null for requests from other servers, so the exemption
     * never applies to those.
     */
    private SendResult deliver(TeleportRequest request, Player target, Player localRequester) {
        SavedUser user = plugin.getUserService().getCached(target.getUniqueId());

        // Local senders with the exemption permission bypass the target's ignore setting.
        boolean exempt = localRequester != null
                && localRequester.hasPermission("purpletravel.tpignore.exempt");
        // A target with no cached SavedUser is treated as not ignoring requests.
        if (user != null && user.isIgnoringRequests() && !exempt) {
            return SendResult.IGNORING;
        }

        TeleportRequestSendEvent event = new TeleportRequestSendEvent(request);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return SendResult.IGNORING;
        }

        // computeIfAbsent creates the deque atomically in the concurrent map. The ArrayDeque
        // itself is not thread-safe, hence the synchronized block on it.
        Deque<TeleportRequest> deque = incoming.computeIfAbsent(target.getUniqueId(), k -> new ArrayDeque<>());
        synchronized (deque) {
            // A fresh request from the same player replaces the old one.
            deque.removeIf(existing -> existing.getRequesterName().equalsIgnoreCase(request.getRequesterName()));
            // Pushing to the head makes this the newest request, which is the one poll in take
            // returns when no name is given.
            deque.push(request);
            // removeLast evicts the oldest requests. With 10 already queued from other names, an
            // 11th pushes out the one at the tail.
            while (deque.size() > 10) {
                deque.removeLast();
            }
        }

        String key = request.getType() == TeleportRequest.Type.TPA
                ? "requests.received-tpa" : "requests.received-tpahere";
        // The accept hover shows the seconds left, and both buttons run a command with the
        // requester's name, so respond can pick out this exact request.
        Component message = plugin.getLocales().get(key, "REQUESTER", request.getRequesterName())
                .append(Buttons.run(plugin.getLocales(), "accept",
                        plugin.getLocales().getNoPrefix("requests.expiry-hover",
                                "TIME", String.valueOf(request.secondsUntilExpiry())),
                        "/tpaccept " + request.getRequesterName()))
                .append(Component.text(" "))
                .append(Buttons.run(plugin.getLocales(), "decline", "/tpdecline " + request.getRequesterName()));

        target.sendMessage(message);
        plugin.getTeleportService().playRequestSound(target);
        return SendResult.SENT;
    }

    /**
     * The result of {@link #respond}. DONE means the request was answered; a response
     * cancelled by an addon yields NONE and leaves the request pending.
     */
    public enum RespondResult { NONE, NOT_FOUND, EXPIRED, DONE }

    /**
     * Accepts or declines a request from the given requester name (or the most recent one
     * when the name is null).
     */
    public RespondResult respond(Player target, String requesterName, boolean accept) {
        // take already purges expired requests, so the check below only catches one that expires
        // after that purge.
        TeleportRequest request = take(target.getUniqueId(), requesterName);
        if (request == null) {
            // A null name means "the most recent", so an empty queue gives NONE, while a named
            // requester with nothing queued gives NOT_FOUND.
            return requesterName == null ? RespondResult.NONE : RespondResult.NOT_FOUND;
        }
        if (request.hasExpired()) {
            return RespondResult.EXPIRED;
        }

        TeleportRequestRespondEvent event = new TeleportRequestRespondEvent(request, target, accept);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            // An addon blocked this decision: the request stays pending.
            Deque<TeleportRequest> deque = incoming.computeIfAbsent(target.getUniqueId(), k -> new ArrayDeque<>());
            synchronized (deque) {
                deque.push(request);
            }
            return RespondResult.NONE;
        }

        // Looked up by name on this server. A requester online here is handled locally whichever
        // server created the request.
        Player localRequester = Bukkit.getPlayerExact(request.getRequesterName());

        if (accept) {
            target.sendMessage(plugin.getLocales().get("requests.accepted", "REQUESTER", request.getRequesterName()));
            if (localRequester != null) {
                localRequester.sendMessage(plugin.getLocales().get("requests.accepted-notify", "TARGET", target.getName()));
                // TPA moves the requester to the target, and TPAHERE moves the target to the
                // requester. Both use a timed REQUEST teleport with no transaction action.
                if (request.getType() == TeleportRequest.Type.TPA) {
                    plugin.getTeleportService().timedTeleport(localRequester,
                            Position.of(target.getLocation(), plugin.getServerName()), TeleportType.REQUEST, null);
                } else {
                    plugin.getTeleportService().timedTeleport(target,
                            Position.of(localRequester.getLocation(), plugin.getServerName()), TeleportType.REQUEST, null);
                }
            } else if (plugin.isCrossServer() && plugin.getBroker() != null) {
                // For TPA the broadcast answer is enough, because the requester's server then
                // sends the requester over in handleRemoteResponse.
                if (request.getType() == TeleportRequest.Type.TPA) {
                    sendResponse(request, target.getName(), true);
                } else {
                    // tpahere: the target goes over to the requester's server.
                    sendResponse(request, target.getName(), true);
                    // Uses the requester server taken from the original payload.
                    plugin.getTeleportService().sendToPlayerOnServer(target, request.getRequesterName(), request.getRequesterServer());
                }
            }
        } else {
            target.sendMessage(plugin.getLocales().get("requests.declined", "REQUESTER", request.getRequesterName()));
            if (localRequester != null) {
                localRequester.sendMessage(plugin.getLocales().get("requests.declined-notify", "TARGET", target.getName()));
            } else if (plugin.isCrossServer() && plugin.getBroker() != null) {
                // Broadcast so that the server where the requester is online can tell them about
                // the decline.
                sendResponse(request, target.getName(), false);
            }
        }
        return RespondResult.DONE;
    }

    /**
     * Broadcast to all servers, and only the one where the requester is online acts on it.
     * responder_server tells that server where to send a TPA requester.
     */
    private void sendResponse(TeleportRequest request, String responderName, boolean accepted) {
        JsonObject payload = new JsonObject();
        payload.addProperty("requester_name", request.getRequesterName());
        payload.addProperty("responder_name", responderName);
        payload.addProperty("responder_server", plugin.getServerName());
        payload.addProperty("accepted", accepted);
        payload.addProperty("type", request.getType().name());
        plugin.getBroker().send(plugin.getBroker().create(Message.Type.TELEPORT_REQUEST_RESPONSE, Message.TARGET_ALL, payload));
    }

    /**
     * Returns null when the target has no deque. Otherwise it purges expired requests, then
     * returns either the newest request or the first one whose requester name matches, ignoring
     * case, removing it from the queue.
     */
    private TeleportRequest take(UUID target, String requesterName) {
        Deque<TeleportRequest> deque = incoming.get(target);
        if (deque == null) {
            return null;
        }
        synchronized (deque) {
            deque.removeIf(TeleportRequest::hasExpired);
            if (requesterName == null) {
                // poll returns null on an empty deque, which respond turns into NONE.
                return deque.poll();
            }
            for (Iterator<TeleportRequest> it = deque.iterator(); it.hasNext(); ) {
                TeleportRequest request = it.next();
                if (request.getRequesterName().equalsIgnoreCase(requesterName)) {
                    it.remove();
                    return request;
                }
            }
            return null;
        }
    }

    /**
     * Returns requester names newest first, built while holding the lock. Expired requests are
     * removed as a side effect.
     */
    public List<String> pendingRequesterNames(Player target) {
        Deque<TeleportRequest> deque = incoming.get(target.getUniqueId());
        if (deque == null) {
            return List.of();
        }
        synchronized (deque) {
            deque.removeIf(TeleportRequest::hasExpired);
            return deque.stream().map(TeleportRequest::getRequesterName).toList();
        }
    }

    /**
     * With no cached user a new SavedUser starting as not ignoring is created, so the first toggle
     * turns ignoring on. The new state is saved and then returned.
     */
    public boolean toggleIgnore(Player player) {
        SavedUser user = plugin.getUserService().getCached(player.getUniqueId());
        if (user == null) {
            user = new SavedUser(player.getUniqueId(), player.getName(), 0, false);
        }
        user.setIgnoringRequests(!user.isIgnoringRequests());
        plugin.getUserService().saveUser(user);
        return user.isIgnoringRequests();
    }

    /** Handles a forwarded TELEPORT_REQUEST from another server. */
    public void handleRemoteRequest(JsonObject payload) {
        // Every server receives the broadcast, and only the one where the target is online goes
        // on.
        String targetName = payload.get("target").getAsString();
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            return;
        }

        TeleportRequest request = new TeleportRequest(
                TeleportRequest.Type.valueOf(payload.get("type").getAsString()),
                UUID.fromString(payload.get("requester_uuid").getAsString()),
                payload.get("requester_name").getAsString(),
                payload.get("requester_server").getAsString(),
                targetName,
                Instant.ofEpochSecond(payload.get("expiry").getAsLong()));
        // The null requester disables the exemption check. The SendResult is discarded, so the
        // requester is not told when the target ignores requests.
        deliver(request, target, null);
    }

    /** Handles a TELEPORT_REQUEST_RESPONSE coming back from the remote server. */
    public void handleRemoteResponse(JsonObject payload) {
        // Only the server where the requester is online acts. The others return here.
        Player requester = Bukkit.getPlayerExact(payload.get("requester_name").getAsString());
        if (requester == null) {
            return;
        }
        String responderName = payload.get("responder_name").getAsString();
        String responderServer = payload.get("responder_server").getAsString();
        boolean accepted = payload.get("accepted").getAsBoolean();
        TeleportRequest.Type type = TeleportRequest.Type.valueOf(payload.get("type").getAsString());

        if (!accepted) {
            requester.sendMessage(plugin.getLocales().get("requests.declined-notify", "TARGET", responderName));
            return;
        }

        requester.sendMessage(plugin.getLocales().get("requests.accepted-notify", "TARGET", responderName));
        // Only TPA moves the requester. For TPAHERE the responding server already sent the target
        // over.
        if (type == TeleportRequest.Type.TPA) {
            plugin.getTeleportService().sendToPlayerOnServer(requester, responderName, responderServer);
        }
    }

    /**
     * Drops every pending request addressed to this player.
     */
    public void clear(UUID uuid) {
        incoming.remove(uuid);
    }
}
