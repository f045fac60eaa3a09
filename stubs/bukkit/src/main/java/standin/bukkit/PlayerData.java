// Stand-in for the Bukkit/Paper server (host part), not the real server.
package standin.bukkit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** What the server keeps about a player who has joined once: name, op and permission nodes. */
final class PlayerData implements OfflinePlayer {
    private final StandInServer server;
    final UUID uuid;
    volatile String name;
    volatile boolean op;
    volatile boolean played;
    final Map<String, Boolean> nodes = new ConcurrentHashMap<>();

    PlayerData(StandInServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return getPlayer() != null; }
    @Override public boolean hasPlayedBefore() { return played; }
    @Override public Player getPlayer() { return server.getPlayer(uuid); }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer other && uuid.equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "OfflinePlayer{name=" + name + "}";
    }
}
