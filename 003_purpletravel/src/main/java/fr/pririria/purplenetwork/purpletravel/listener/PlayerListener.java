/*
 * Forwards player lifecycle events from Bukkit to the plugin's services, fetching each service
 * from the plugin on every event. All handlers run at MONITOR priority, and move and damage are
 * skipped when already cancelled. Join and quit call the user, home and teleport services in the
 * same order; quit also clears the request, back and cooldown state keyed by the player's UUID.
 */
package fr.pririria.purplenetwork.purpletravel.listener;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands the player's join, quit, move, damage and death to the services. Back points of teleports
 * are recorded by the teleport code itself, so teleports are not listened to.
 */
public final class PlayerListener implements Listener {

    private final PurpleTravel plugin;

    public PlayerListener(PurpleTravel plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Called in the order user, home, teleport; quit uses the same order.
        plugin.getUserService().handleJoin(player);
        plugin.getHomeService().handleJoin(player);
        plugin.getTeleportService().handleJoin(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        plugin.getUserService().handleQuit(player);
        plugin.getHomeService().handleQuit(player);
        plugin.getTeleportService().handleQuit(player);
        // These three take the UUID rather than the Player object.
        plugin.getRequestService().clear(player.getUniqueId());
        plugin.getBackService().clear(player.getUniqueId());
        plugin.getCooldownService().invalidate(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Only the destination of the move is passed; getFrom is not used.
        plugin.getTeleportService().handleMove(event.getPlayer(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // The pattern match keeps only player damage; damage to other entities is ignored.
        if (event.getEntity() instanceof Player player) {
            plugin.getTeleportService().handleDamage(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        // PlayerDeathEvent.getEntity returns the dying Player, which is passed to recordDeath.
        plugin.getBackService().recordDeath(event.getEntity());
    }
}
